/*
 * Builds an authenticated SSH session as soon as an SshdConnector is constructed, using one
 * SshClient that the companion object configures and starts. The connector then uses that session
 * to capture command output, open direct TCP/IP tunnels, and move files over SCP or SFTP as the
 * configuration selects. When no private key is configured, a password identity is used, and
 * PasswordUserInteraction answers keyboard-interactive prompts; otherwise a key pair is used.
 * Setup failures close the session and are rethrown as SshClientException types that separate host
 * key, authentication and timeout causes. The session stays open until closeSession is called.
 */
package com.daldatix.ssh.utils

import java.io._
import java.net.ServerSocket
import java.nio.file.{Files, Paths}
import java.util
import java.util.concurrent.TimeUnit

import com.daldatix.ssh._
import com.daldatix.ssh.shell.ExpectExpression
import com.typesafe.scalalogging.StrictLogging
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.auth.keyboard.UserInteraction
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver
import org.apache.sshd.client.scp.ScpClient.Option
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.client.subsystem.sftp.SftpClient.{Attributes, OpenMode}
import org.apache.sshd.common.channel.{Channel, RequestHandler}
import org.apache.sshd.common.channel.RequestHandler.Result
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.common.session.ConnectionService
import org.apache.sshd.common.util.buffer.Buffer
import org.apache.sshd.common.util.net.SshdSocketAddress

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * A class in charge of connecting to devices through SSH protocol
 * This class wraps the connection and presents a simple interface that
 * allows caller to send commands and receive responses, without handling
 * channels and shells.
 *
 *
 * @param connectionConfig the {{{SshConnectionConfig}}} used to configure
 *                         connection with the device
 */
abstract class SshdConnector(connectionConfig: SshConnectionConfig) extends SshConnector with StrictLogging {

  /**
   * An open client session
   * The session initialization logic is hidden and all that is left for the user
   * of this class to do is execute commands and get results.
   */
  protected val clientSession: ClientSession = {
    // Reaching the companion object the first time runs its setup, so the shared client is started
    // before this connect call.
    val client = SshdConnector.client
    val connect = client.connect(connectionConfig.user, connectionConfig.host, connectionConfig.port)
    val connectStart = System.currentTimeMillis()
    // Waits up to maxConnTime milliseconds; if the connect future has not finished by then,
    // control goes to the timeout branch at the end.
    if (connect.await(connectionConfig.maxConnTime)) {
      if (connect.isConnected) {
        val session: ClientSession = connect.getSession
        try {
          logger.debug(s"Opening connection to: ${connectionConfig.host}:${connectionConfig.port}")
          // A null privateKey selects password authentication; any other value selects key
          // authentication with the optional passphrase.
          connectionConfig.privateKey match {
            case null =>
              session.addPasswordIdentity(connectionConfig.password)
              session.setUserInteraction(new PasswordUserInteraction(connectionConfig))
            case _ => session.addPublicKeyIdentity(new SshdKeyPairProvider(
              connectionConfig.privateKey,
              connectionConfig.privateKeyPassphrase).keyPair)
          }
          val sshkeyVerifier = connectionConfig.sshkeyVerifier
          val auth = session.auth
          val start = System.currentTimeMillis()
          // Success needs both: auth must finish within maxConnTime and report success. A late
          // success is still treated as a failure.
          if (!(auth.await(connectionConfig.maxConnTime) && auth.isSuccess)) {
            logger.info(s"Authentication for ${connectionConfig.host} failed with result: (done, value) = (${auth.isDone}, ${auth.isSuccess}) waited_for_millis=${System.currentTimeMillis() - start}, max_conn_time=${connectionConfig.maxConnTime}")
            // If the host key was never verified, the failure is reported as a host key failure
            // carrying the last verified key. Otherwise, a finished auth means rejected
            // credentials, and an unfinished one means a timeout.
            if (sshkeyVerifier.getVerifiedSuccessfully) {
              if (auth.isDone)
                throw new SshAuthenticationFailureException(
                  connectionConfig.host,
                  connectionConfig.user,
                  auth.getException)
              else throw new SshConnectionTimeoutException(connectionConfig.maxConnTime)
            } else {
              throw new SshHostkeyVerificationFailureException(
                connectionConfig.host,
                connectionConfig.user,
                sshkeyVerifier.getLastVerified)
            }
          }
        } catch {
          // Exceptions that are already SshClientException pass through unchanged; any other
          // Exception is wrapped. In both cases the half-open session is closed first.
          case e: SshClientException =>
            close(session)
            throw e
          case e: Exception =>
            close(session)
            throw new SshClientException(s"Unknown error getting client session", e)
        }
        session
      } else {
        // The connect future finished in time but without a connection, so its exception becomes
        // the cause.
        throw new SshClientOpenConnectionException(
          "Failed to connect to server: " + connectionConfig.host + ":" + connectionConfig.port,
          connectionConfig.host,
          connectionConfig.port,
          connect.getException)
      }
    } else {
      logger.error(s"SshdConnector Timeout on ${connectionConfig.host} after waiting (${System.currentTimeMillis() - connectStart})" +
        s" ms. maxConnTime=${connectionConfig.maxConnTime}")
      throw new SshConnectionTimeoutException(connectionConfig.maxConnTime)
    }
  }

  /**
   * Executes a command on the shell.
   * Any output received from running this command is returned.
   *
   * @param cmd the command to run
   * @param timeout the max time to wait for a response
   * @return the output of the command
   */
  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionException])
  override def executeCommand(
    cmd: String,
    timeout: Long,
    extraExpressions: java.util.List[_ <: ExpectExpression]): String = {

    // Collects every line the overload below passes back, each followed by '\n'. For lines "a" and
    // "b" the result is "a\nb\n".
    val stringBuilder = new StringBuilder

    val stringify = new SshCommandResponseGenerator {
      // Returns an empty string for every line, so the generator only records output.
      override def getResponseForLine(line: String): String = {
        stringBuilder.append(line).append('\n')
        ""
      }

      // Ignores requests to drop lines, so no collected output is removed.
      override def dropLines(n: Int): Unit = {}
    }

    executeCommand(cmd, timeout, stringify, extraExpressions)

    stringBuilder.result()
  }

  override def getServerVersion: String = {
    clientSession.getServerVersion
  }

  /**
   * Binding port 0 makes the OS choose a free port, which is read and then released before
   * returning.
   */
  private def getFreePort(): Int = {
    val s = new ServerSocket(0)
    try {
      s.getLocalPort
    } finally {
      s.close()
    }
  }

  override def getRemoteChannel(remoteHost: String, remotePort: Int): RemoteChannel = {
    val forwardedPort = getFreePort()
    // The local address pairs an empty host with the chosen port; the same value is passed to
    // stopLocalPortForwarding when the channel closes.
    val local = new SshdSocketAddress("", forwardedPort)
    val remote = new SshdSocketAddress(remoteHost, remotePort)

    val channel = clientSession.createDirectTcpipChannel(local, remote)
    val openFuture = channel.open

    // The boolean from await is ignored; isOpened below decides the outcome, including when the
    // wait times out.
    openFuture.await(connectionConfig.maxConnTime, TimeUnit.MILLISECONDS)

    if (openFuture.isOpened) {
      new RemoteChannel {
        // Reads here return the data the remote endpoint sends through the tunnel.
        override def getInputStream: InputStream = channel.getInvertedOut

        // Writes here are sent through the tunnel to the remote endpoint.
        override def getOutputStream: OutputStream = channel.getInvertedIn

        override def close(): Unit = {
          channel.close(false)
          clientSession.stopLocalPortForwarding(local)
        }
      }
    } else {
      // Closes the unopened channel before throwing, attaching the open failure as the cause.
      channel.close(false)
      throw new SshConnectivityFailureException(
        remoteHost,
        remotePort,
        openFuture.getException
      )
    }
  }

  override def getDeviceSshHostKey: String = connectionConfig.sshkeyVerifier.getLastVerified

  override def fetchFiles(localDirectory: String, filePaths: util.List[String]): Unit = {
    def fetchFilesScp(): Unit = {
      val scp = clientSession.createScpClient()
      for (filePath <- filePaths.asScala) {
        // With one path and a localDirectory not ending in "/", localDirectory is the target file
        // itself. Otherwise the file keeps its base name, cut after the last '/' or '\'. For
        // example, files "/var/log/a.log" and "b.txt" fetched into "out" become "out/a.log" and
        // "out/b.txt".
        val localFile = (filePaths.size, localDirectory.endsWith("/")) match {
          case (1, false) => localDirectory
          case _ => localDirectory + File.separator + filePath.substring(Math.max(filePath.lastIndexOf('/') + 1, filePath.lastIndexOf('\\') + 1))
        }
        // Creates any missing parent directories of the target; the mkdirs result is ignored.
        new File(localFile).getAbsoluteFile.getParentFile.mkdirs()
        scp.download(filePath, localFile)
      }
    }

    def fetchFilesSftp(): Unit = {
      val sftp = clientSession.createSftpClient()
      try {
        for (filePath <- filePaths.asScala) {
          val is = sftp.read(filePath)

          // Same naming rule as SCP. The empty name makes Paths.get resolve to localDirectory
          // itself, the single-file target.
          val localFile = (filePaths.size, localDirectory.endsWith("/")) match {
            case (1, false) => ""
            case _ => filePath.substring(Math.max(filePath.lastIndexOf('/') + 1, filePath.lastIndexOf('\\') + 1))
          }

          new File(localDirectory).mkdirs()

          val targetFile = Paths.get(localDirectory, localFile)

          // REPLACE_EXISTING overwrites a local file that is already there.
          Files.copy(is, targetFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING)

          is.close()
        }
      } finally {
        // Close failures are swallowed, so they cannot replace an exception thrown inside the
        // loop.
        Try(sftp.close())
        ()
      }
    }

    // Only SCP and SFTP are matched here.
    connectionConfig.fileTransferProtocol match {
      case FileTransferProtocol.SCP =>
        fetchFilesScp()
      case FileTransferProtocol.SFTP =>
        fetchFilesSftp()
    }
  }

  /**
   * @inheritdoc
   */
  override def copyFilesToServer(
    localFiles: util.List[String],
    remoteDirectory: String,
    attr: FileAttributes): Unit = {

    def copyFilesToServerScp(): Unit = {
      val scp = clientSession.createScpClient
      for (localFileName <- localFiles.asScala) {
        val localFile = new File(localFileName)
        val remoteFileName =
          // A single file is uploaded to remoteDirectory as its full remote name. With several
          // files, "/dir" plus "x.txt" gives "/dir/x.txt".
          if (localFiles.size == 1)
            remoteDirectory
          else
            remoteDirectory + "/" + localFile.getName

        // PreserveAttributes asks SCP to keep the local file's times and mode.
        scp.upload(localFileName, remoteFileName, Option.PreserveAttributes)
      }
    }

    def copyFilesToServerSftp(): Unit = {
      val sftp = clientSession.createSftpClient

      def writeFile(remoteFileName: String, localFile: File): Unit = {
        // Opens the remote file for writing; the content is flushed before the stream is closed,
        // and close failures are ignored.
        val os = sftp.write(remoteFileName)
        try {
          Files.copy(localFile.toPath, os)
          os.flush()
        } finally {
          Try(os.close())
          ()
        }
      }

      // Each Perm maps to POSIX mode bits for its class. For example, owner READ_WRITE_EXECUTE
      // (0x1c0, 0700), group READ (0x020, 040) and other READ (0x04, 04) combine to 0x1e4, which
      // is 0744.
      def toSftpAttributes(attr: FileAttributes): Attributes = new Attributes ()
        .perms {
          val permUser = attr.owner match {
            case FileAttributes.Perm.READ => 0x100
            case FileAttributes.Perm.READ_WRITE => 0x180
            case FileAttributes.Perm.READ_WRITE_EXECUTE => 0x1c0
          }
          val permGroup = attr.group match {
            case FileAttributes.Perm.READ => 0x020
            case FileAttributes.Perm.READ_WRITE => 0x030
            case FileAttributes.Perm.READ_WRITE_EXECUTE => 0x038
          }
          val permOther = attr.other match {
            case FileAttributes.Perm.READ => 0x04
            case FileAttributes.Perm.READ_WRITE => 0x06
            case FileAttributes.Perm.READ_WRITE_EXECUTE => 0x07
          }
          permUser | permGroup | permOther
        }

      def setAttributes(remoteFileName: String): Unit = {
        // Create makes sure the remote file exists, so setStat has a file to apply to; without
        // Truncate the content already written stays.
        val h = sftp.open(remoteFileName,
          util.EnumSet.of(OpenMode.Create, OpenMode.Write))
        try {
          // setStat works on the path; the handle opened above only guarantees that the file
          // exists.
          sftp.setStat(remoteFileName, toSftpAttributes(attr))
        }
        finally {
          // Closing the handle may fail without effect, so setStat errors still propagate.
          Try(sftp.close(h))
          ()
        }
      }

      try {
        for (localFileName <- localFiles.asScala) {
          val localFile = new File(localFileName)
          val remoteFileName =
            if (localFiles.size == 1)
              remoteDirectory
            else
              remoteDirectory + "/" + localFile.getName

          // Attributes are applied after the content is written, so a read-only mode cannot deny
          // the write.
          writeFile(remoteFileName, localFile)
          setAttributes(remoteFileName)
        }
      } finally {
        // Close errors are ignored after every file has been processed or an error has occurred.
        Try(sftp.close())
      }

    }

    // Selects the upload path from the same protocol setting fetchFiles uses.
    connectionConfig.fileTransferProtocol match {
      case FileTransferProtocol.SCP =>
        copyFilesToServerScp()
      case FileTransferProtocol.SFTP =>
        copyFilesToServerSftp()
    }
  }

  /**
   * Package-private entry point for ending the session opened in the constructor.
   */
  private[ssh] def closeSession(): Unit = {
    close(clientSession)
  }

  private def close(session: ClientSession): Unit = {
    logger.debug(s"Closing connection to: ${connectionConfig.host}:${connectionConfig.port}")
    // Passing true asks SSHD to close immediately rather than wait for pending traffic to drain.
    session.close(true)
  }
}

/**
 * The companion object contains the configuration and creation of the client.
 * We want only a single instance of the client for all the connection and use
 * a default configuration.
 */
object SshdConnector {

  /**
   * This is where we create a single SshClient to be used for all connections.
   * We set various properties and also install an UberSshServerKeyVerifier
   * as the server key verifier.
   */
  private val client = SshClient.setUpDefaultClient()
  // The EMPTY resolver supplies no host config entries, so user, host and port come only from each
  // connect call.
  client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY)
  client.setUserAuthFactories(SshClient.DEFAULT_USER_AUTH_FACTORIES)
  // Returns no keys at the client level; each session adds its own identity in the constructor.
  client.setKeyPairProvider(new KeyPairProvider() {
    override def loadKeys(): java.lang.Iterable[java.security.KeyPair] = null
  })

  /**
   * A single verifier instance is shared by every session this client creates.
   */
  private val verifier = new UberSshServerKeyVerifier()

  // Global requests from the server, such as keep-alives, are answered with success.
  client.setGlobalRequestHandlers(util.Collections.singletonList(GlobalKeepAliveRequestHandler))
  client.setServerKeyVerifier(verifier)

  // Starting happens once, during object initialization, before any connect call.
  client.start()

}

/**
 * This is a custom {{{UserInteraction}}} for the SshClient which allows
 * keyboard-interactive authentication method.
 */
class PasswordUserInteraction(val connectionConfig: SshConnectionConfig)
  extends UserInteraction
    with StrictLogging {
  /**
   * Ignores the server banner.
   */
  override def welcome(session: ClientSession, banner: String, lang: String): Unit = {}

  /**
   * Always allows interaction, so keyboard-interactive authentication can run.
   */
  override def isInteractionAllowed(session: ClientSession): Boolean = true

  /**
   * Supplies the configured password whenever the server asks for an updated one.
   */
  override def getUpdatedPassword(session: ClientSession, prompt: String , lang: String): String =
    connectionConfig.password

  override def interactive(
    session: ClientSession,
    name: String,
    instruction: String,
    lang: String,
    prompt: Array[String],
    echo: Array[Boolean]): Array[String] =

    // Answers only when some prompt contains "password", ignoring case; the reply is a one-element
    // array with the configured password. Any other prompt set gets an empty array.
    prompt.find(_.toLowerCase().contains("password")) match {
      case Some(pass) =>
        logger.debug(s"sending password for interactive authentication to: {${connectionConfig.host}}")
        Array (connectionConfig.password)
      case _ =>
        logger.warn(s"No password was found in prompt ${prompt}")
        Array.empty[String]
    }
}

/**
 * Replies success to every channel request, whatever its type or payload.
 */
object ChannelKeepAliveRequestHandler extends RequestHandler[Channel] with StrictLogging {
  override def process(t: Channel, request: String, wantReply: Boolean, buffer: Buffer): Result = Result.ReplySuccess
}

/**
 * Registered as the shared client's global handler; it replies success to every request.
 */
object GlobalKeepAliveRequestHandler extends RequestHandler[ConnectionService] with StrictLogging {
  override def process(t: ConnectionService, request: String, wantReply: Boolean, buffer: Buffer): Result = Result.ReplySuccess
}
