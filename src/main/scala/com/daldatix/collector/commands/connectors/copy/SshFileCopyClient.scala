package com.daldatix.collector.commands.connectors.copy

import java.nio.file.{Files, Path, Paths}

import com.daldatix.apidata.collector.clients.{SshCredentials, SshKeyCredentials, SshUsernamePasswordCredentials}
import com.daldatix.collector.commands.remote.CopyOperation._
import com.daldatix.collector.commands.remote.CopyOperationEntry
import com.daldatix.ssh.utils.transfer.FileSystemEntityType.EntityTypes
import com.daldatix.ssh.utils.transfer.SftpFileTransfer.SftpOptions
import com.daldatix.ssh.utils.transfer._
import com.daldatix.utils.common.StringHelper
import com.daldatix.utils.common.TryHelper._
import com.typesafe.scalalogging.StrictLogging
import org.apache.sshd.client.scp.ScpClient.Option._

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
  * A file copy client supporting file copying over SSH.
  *
  * @param host the client host.
  * @param port the client port.
  * @param ec   the execution context.
  */
class SshFileCopyClient(val host: String, val port: Int)(implicit ec: ExecutionContext) extends StrictLogging {
  private val fileTransfer = SshFileTransfer(host, port)

  /**
    * Connects the client to the remote server.
    *
    * @param credentials the client credentials (will iterate over the set until a successful authentication is made).
    * @return a future for the connection status.
    */
  def connect(credentials: Set[SshCredentials]): Future[SshFileCopyClient.ClientConnectionStatus] = {
    connect(SshFileCopyClient.SshCredentialIterator(credentials))
  }

  /**
    * Disconnects the client.
    *
    * @param force whether or not to force the disconnection.
    * @return a future for the connection status.
    */
  def disconnect(force: Boolean = true): Future[SshFileCopyClient.ClientConnectionStatus] = {
    fileTransfer.disconnect(force).map {
      case SshFileTransfer.Disconnected =>
        SshFileCopyClient.CopyClientDisconnected

      case SshFileTransfer.SshFileTransferFailure(message, cause) =>
        SshFileCopyClient.CopyClientDisconnectionFailure(message, cause)
    }
  }

  /**
    * Copies the specified entries from the remote server to the specified target. The entries' source is
    * formatted with the given vars.
    *
    * @param entries  the copy entries.
    * @param target   the copy target folder.
    * @param vars     a map of variables to use to format the entries' source.
    * @param protocol a specific protocol to use for the file transfer. If undefined, will try SFTP and fallback to SCP.
    * @return a mapping for each copied file between the source file path on the remote server and the local
    *         path to which it was copied.
    */
  def copy(
    entries: Seq[CopyOperationEntry],
    target: Path,
    vars: Map[String, String],
    protocol: Option[CopyOperationProtocol]
  ): Future[Map[Path, Path]] = Future {
    // The .get calls throw inside the Future body, so a bad format or failed copy surfaces as a
    // failed Future.
    val expandedEntries = entries.map(e => e.copy(source = StringHelper.format(e.source, vars).get))
    collect(tryCopy(expandedEntries, target, protocol).get)
  }

  private def connect(
    credentialIterator: SshFileCopyClient.SshCredentialIterator
  ): Future[SshFileCopyClient.ClientConnectionStatus] = {
    def tryConnect: Future[SshFileCopyClient.ClientConnectionStatus] = {
      fileTransfer.connect(credentialIterator.username).flatMap {
        case SshFileTransfer.Connected =>
          tryAuthenticate

        case SshFileTransfer.SshFileTransferFailure(message, cause) =>
          logger.debug(s"failed to connect with credentialsId:'${credentialIterator.identifier}', $message", cause)
          // A connect failure moves on to the next credential rather than failing; the recursion
          // ends at the empty iterator.
          connect(credentialIterator.next)
      }
    }

    def tryAuthenticate: Future[SshFileCopyClient.ClientConnectionStatus] = {
      fileTransfer.authenticate(credentialIterator.secret).flatMap {
        case SshFileTransfer.Authenticated =>
          Future.successful(SshFileCopyClient.CopyClientConnected)

        case SshFileTransfer.SshFileTransferFailure(message, cause) =>
          logger.debug(s"failed to authenticate with credentialsId:'${credentialIterator.identifier}', $message", cause)
          // Authentication failure is treated like a connect failure: the next credential gets a
          // fresh connect attempt.
          connect(credentialIterator.next)
      }
    }

    if (credentialIterator.nonEmpty)
      tryConnect
    else
      // Also the result for an empty credentials set, so no attempt is made at all.
      Future.successful(SshFileCopyClient.CopyClientConnectionFailure("credentials list exhausted"))
  }

  private def tryCopy(
    entries: Seq[CopyOperationEntry],
    target: Path,
    protocol: Option[CopyOperationProtocol]
  ): Try[Seq[Map[Path, Path]]] = {
    def executeSftpCopy: Try[Seq[Map[Path, Path]]] = {
      for {
        // One SFTP client serves every entry; if it cannot be obtained the whole copy fails.
        copy <- getSftpCopy()
      } yield entries.map { e =>
        copy(
          e.source,
          target,
          e.recursive
        )
      }
    }

    def executeScpCopy: Try[Seq[Map[Path, Path]]] = {
      entries
        .map { e => getScpCopy(e.source).map(_ (e.source, target, e.recursive)) }
        .flattenAttempts
    }

    def canSftp = getSftpCopy().isSuccess

    protocol match {
      case Some(Sftp) =>
        executeSftpCopy

      case Some(Scp) =>
        executeScpCopy

      // canSftp opens an SFTP channel only as a probe; executeSftpCopy then requests it again.
      case None if canSftp =>
        executeSftpCopy

      case None =>
        executeScpCopy
    }
  }

  private def getSftpCopy(): Try[SshFileCopyClient.CopyMethod] = {
    fileTransfer.sftp().map { c =>
      (source: String, target: Path, recursive: Boolean) => {
        c.download(
          source,
          target,
          recursive,
          SftpOptions.ReplaceExisting()
        )
      }
    }
  }

  private def getScpCopy(source: String): Try[SshFileCopyClient.CopyMethod] = {
    // Wildcard sources need SFTP to list the matching files, which are then fetched one by one
    // over SCP.
    if (WildcardPathChecker.hasWildcard(source)) buildWildcardScpCopy()
    else fileTransfer.scp().map { scpClient =>
      (source: String, target: Path, recursive: Boolean) => {
        simpleScpCopy(scpClient)(source, target, recursive)
      }
    }
  }

  private def buildWildcardScpCopy(): Try[SshFileCopyClient.CopyMethod] = {
    fileTransfer.scp().flatMap { scpClient =>
      fileTransfer.sftp().map { sftpClient =>
        (source: String, target: Path, recursive: Boolean) => {
          wildcardScpCopy(scpClient, sftpClient)(source, target, recursive)
        }
      }
    }
  }

  private def wildcardScpCopy(
    scpClient: ScpFileTransferClient,
    sftpClient: SftpFileTransferClient
  )(
    source: String,
    target: Path,
    recursive: Boolean
  ): Map[Path, Path] = {
    def downloadFile(
      source: Path,
      target: Path,
      relative: Path
    ): Map[Path, Path] = {
      val sourceFile = source.resolve(relative)
      // A file directly under the source has no parent, so it lands in target itself; relative
      // "a/b.txt" goes to target/a.
      val targetDirectory = Option(relative.getParent).fold(target)(target.resolve)

      // Recreates the remote subfolder layout locally before SCP writes into it.
      if (!targetDirectory.toFile.exists())
        targetDirectory.toFile.mkdirs()

      scpClient.download(
        sourceFile.toString,
        targetDirectory
      )
    }

    val sourcePath = SftpFileTransferClient.baseDirectory(source)

    collect(
      sftpClient
        .list(
          source,
          recursive,
          EntityTypes.File
        )
        .map(downloadFile(sourcePath, target, _))
    )
  }

  private def simpleScpCopy(
    scpClient: ScpFileTransferClient
  )(
    source: String,
    target: Path,
    recursive: Boolean
  ): Map[Path, Path] = {
    // Maps each local path back to its remote path, e.g. source /var/log, destination /tmp/t/log,
    // file /tmp/t/log/x.txt gives /var/log/x.txt. The walk includes destination itself.
    def listLocal(source: Path, destination: Path): Map[Path, Path] = {
      Files
        .walk(destination)
        .iterator()
        .asScala
        .map(path => source.resolve(destination.relativize(path)) -> path)
        .toMap
    }

    // SCP copies folders only with the Recursive option.
    val scpOptions = if (recursive) Seq(Recursive) else Seq.empty

    collect(
      scpClient
        .download(
          source,
          target,
          scpOptions: _*
        )
        .map {
          case (source, destination) => listLocal(source, destination)
        }
    )
  }

  /**
   * Merges left to right, so on a duplicate key the later map wins; no maps give an empty map.
   */
  private def collect[A, B](col: Iterable[Map[A, B]]): Map[A, B] = col.foldLeft(Map[A, B]())(_ ++ _)
}

object SshFileCopyClient {

  // general builder

  /**
    * Builds a new file copy client.
    *
    * @param host the client host.
    * @param port the client port.
    * @param ec   the execution context.
    * @return ssh file copy client instance.
    */
  def build(host: String, port: Int, ec: ExecutionContext): SshFileCopyClient = new SshFileCopyClient(host, port)(ec)

  /**
   * Same shape as build, so build can be passed where a builder is expected.
   */
  type SshFileCopyClientBuilder = (String, Int, ExecutionContext) => SshFileCopyClient

  /**
   * Arguments are remote source, local target folder and recursive flag; the result maps remote
   * paths to local ones.
   */
  private type CopyMethod = (String, Path, Boolean) => Map[Path, Path]

  // connection status

  sealed trait ClientConnectionStatus

  final case class CopyClientConnectionFailure(
    message: String,
    cause: Option[Throwable] = None
  ) extends ClientConnectionStatus

  final case class CopyClientDisconnectionFailure(
    message: String,
    cause: Option[Throwable] = None
  ) extends ClientConnectionStatus

  case object CopyClientConnected extends ClientConnectionStatus

  case object CopyClientDisconnected extends ClientConnectionStatus

  // credentials extractor

  private object SshCredentialIterator {
    def apply(credentials: Set[SshCredentials]): SshCredentialIterator = new SshCredentialIterator(credentials)
  }

  private class SshCredentialIterator(credentials: Iterable[SshCredentials]) {
    def isEmpty: Boolean = {
      credentials.isEmpty
    }

    def nonEmpty: Boolean = {
      !isEmpty
    }

    /**
     * Falls back to -1 when the credential has no id; only used for log messages.
     */
    def identifier: Long = credentials.head.id.getOrElse(-1)

    def username: String = element._1

    def secret: SshClientAuthenticationMethod = element._2

    /**
     * Credentials are tried in the Set's iteration order, so the order of attempts is unspecified.
     */
    def next: SshCredentialIterator = new SshCredentialIterator(credentials.tail)

    /**
     * Lazy so that building an iterator over an empty set never touches head; username and secret
     * are read only after nonEmpty has been checked.
     */
    private lazy val element = fetch(credentials.head)

    private def fetch(credentials: SshCredentials) = credentials match {
      case SshUsernamePasswordCredentials(_, username, password) =>
        username -> PasswordAuthentication(password)

      case SshKeyCredentials(_, username, key, passphrase) =>
        username -> KeyPairAuthentication(key, passphrase)
    }
  }

}
