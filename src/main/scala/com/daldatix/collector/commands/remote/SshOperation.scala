/*
 * A remote operation that runs one shell command over SSH, routed to the SSH connector protocol
 * and requiring that protocol's tag.
 */
package com.daldatix.collector.commands.remote

import com.daldatix.collector.commands.connectors.ConnectorProtocol
import com.daldatix.collector.commands.connectors.ssh.SshActor
import com.typesafe.scalalogging.StrictLogging

/**
  * Run a command over SSH
  */
case class SshOperation(command: String) extends RemoteOperation with StrictLogging {

  override def protocol: ConnectorProtocol = SshActor.SshProtocol

  /**
   * The tag key comes from protocol.name, so it follows whatever name the SSH protocol defines.
   */
  override def requiredTags: Map[String, String] = Map(protocol.name -> "true")

  override def toString(): String = s"SshOperation('$command')"
}
