/*
 * Describes remote copy operations that always run over the copy connector's protocol and require
 * no tags. An undesignated operation holds the entries and an optional scp or sftp choice. Calling
 * designate pairs it with a target URI and yields a designated operation that takes its entries
 * and protocol from it. A custom extractor lets callers pattern-match the designated form, since
 * it is a plain class.
 */
package com.daldatix.collector.commands.remote

import java.net.URI

import com.daldatix.collector.commands.connectors.ConnectorProtocol
import com.daldatix.collector.commands.connectors.copy.CopyActor
import com.daldatix.collector.commands.remote.CopyOperation.CopyOperationProtocol

object CopyOperation {
  sealed trait CopyOperationProtocol {
    def name: String
  }

  object Scp extends CopyOperationProtocol {
    override val name = "scp"
  }

  object Sftp extends CopyOperationProtocol {
    override val name = "sftp"
  }
}

sealed trait CopyOperation extends RemoteOperation {
  override def requiredTags: Map[String, String] = Map.empty

  override def protocol: ConnectorProtocol = CopyActor.CopyProtocol

  /**
    * The copying protocol to use to get the files in [[entries]] from.
    */
  def copyProtocol: Option[CopyOperationProtocol]

  /**
    * The paths to copy the data from.
    */
  def entries: Seq[CopyOperationEntry]
}

case class CopyOperationEntry(source: String, mandatory: Boolean, deleteOnCopy: Boolean, recursive: Boolean)

case class UndesignatedCopyOperation(entries: Seq[CopyOperationEntry], copyProtocol: Option[CopyOperationProtocol])
  extends CopyOperation {
  /**
   * Returns a new wrapper each call; this operation itself keeps no target.
   */
  def designate(target: URI) = new DesignatedCopyOperation(target, this)
}

class DesignatedCopyOperation(val target: URI,
                              private val undesignated: UndesignatedCopyOperation) extends CopyOperation {
  override val copyProtocol: Option[CopyOperationProtocol] = undesignated.copyProtocol
  override val entries: Seq[CopyOperationEntry] = undesignated.entries
}

object DesignatedCopyOperation {
  /**
   * Extracts in the order protocol, entries, target; a null argument gives None, so the match
   * fails.
   */
  def unapply(arg: DesignatedCopyOperation): Option[(Option[CopyOperationProtocol], Seq[CopyOperationEntry], URI)] = {
    if (arg == null) None
    else Some((arg.copyProtocol, arg.entries, arg.target))
  }
}
