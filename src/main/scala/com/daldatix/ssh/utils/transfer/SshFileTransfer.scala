/*
 * Wraps an Apache MINA SSHD client to open a session to one fixed host and port, authenticate it,
 * close it, and hand out SFTP or SCP clients bound to it. connect, authenticate and disconnect
 * each turn the library's listener callback into a Scala Future through a Promise. Their failures
 * come back as SshFileTransferFailure values inside a successfully completed Future, not as a
 * failed Future. The mutable session field is shared state: connect sets it, disconnect clears it,
 * and the other methods read it, so a successful connect must come first.
 */
package com.daldatix.ssh.utils.transfer

import com.daldatix.ssh.utils.transfer.SshFileTransfer.ConnectionSettings
import com.typesafe.scalalogging.StrictLogging
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.future.{AuthFuture, ConnectFuture}
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.future.{CloseFuture, SshFutureListener}

import scala.concurrent.{Future, Promise}
import scala.util.Try
import scala.util.control.NonFatal

class SshFileTransfer(settings: ConnectionSettings) extends StrictLogging {

  import SshFileTransfer._

  private val sshClient: SshClient = SshClient.setUpDefaultClient()

  /**
   * Holds None until a connect succeeds, and again after a disconnect whose close completes; the
   * status accessors below all read it and report false or None while it is empty.
   */
  private var session: Option[ClientSession] = None

  def isConnected: Boolean = session.exists(_.isOpen)

  def isAuthenticated: Boolean = session.exists(_.isAuthenticated)

  def serverVersion: Option[String] = session.map(_.getServerVersion)

  def connect(username: String): Future[SshFileTransferResponse] = {
    val connectPromise = Promise[SshFileTransferResponse]()
    try {
      sshClient.start()

      // connect returns at once; the outcome arrives later in the listener, which completes the
      // promise, so the returned Future may still be pending here.
      val connect: ConnectFuture = sshClient.connect(username, settings.host, settings.port)
      connect.addListener(new SshFutureListener[ConnectFuture] {
        override def operationComplete(future: ConnectFuture): Unit = {
          if (future.isConnected) {
            // The session is stored only on a successful connect, and the one it replaces is
            // closed. On failure it keeps its previous value.
            session.foreach(_.close(true))
            session = Some(future.getSession)
            logger.debug(s"Successfully connected to :='${settings.host}:${settings.port}'.")
            connectPromise.success(Connected)
          } else {
            val msg = s"Failed to establish connection to:='${settings.host}:${settings.port}'"
            logger.error(msg, future.getException)
            connectPromise.success(SshFileTransferFailure(msg, Some(future.getException)))
          }
        }
      })
    } catch {
      // Exceptions thrown synchronously by start or connect become a failure response carrying the
      // exception, so callers match on the response rather than recovering a failed Future.
      case NonFatal(ex) =>
        val msg = s"Failed to establish connection to:='${settings.host}:${settings.port}'"
        logger.error(msg, ex)
        connectPromise.success(SshFileTransferFailure(msg, Some(ex)))
    }
    connectPromise.future
  }

  /**
   * With an open, already authenticated session this answers Authenticated without contacting the
   * server; with no session or a closed one it answers a failure with no cause.
   */
  def authenticate[A <: SshClientAuthenticationMethod](authMethods: SshClientAuthenticationMethod*): Future[SshFileTransferResponse] = {
    val authPromise = Promise[SshFileTransferResponse]()
    try {
      if (isConnected) {
        if (isAuthenticated) {
          authPromise.success(Authenticated)
        } else {
          // isConnected held above, so session is Some and get does not throw; methods are
          // registered in argument order before a single auth round starts.
          authMethods.foreach(_.addAuthenticationMethod(session.get))
          val authFuture = session.get.auth()
          authFuture.addListener(new SshFutureListener[AuthFuture] {
            override def operationComplete(future: AuthFuture): Unit = {
              if (future.isSuccess) {
                logger.debug(s"Successfully authenticated to :='${settings.host}:${settings.port}'.")
                authPromise.success(Authenticated)
              } else {
                val msg = s"Client authentication failed with:='${settings.host}:${settings.port}'"
                logger.error(msg, future.getException)
                authPromise.success(SshFileTransferFailure(msg, Some(future.getException)))
              }
            }
          })
        }
      } else {
        val msg = s"Failed to authenticate, client is disconnected from:='${settings.host}:${settings.port}'"
        authPromise.success(SshFileTransferFailure(msg, None))
      }
    } catch {
      case NonFatal(ex) =>
        val msg = s"Client authentication failed with:='${settings.host}:${settings.port}'"
        logger.error(msg, ex)
        authPromise.success(SshFileTransferFailure(msg, Some(ex)))
    }
    authPromise.future
  }

  /**
   * Closes the whole client, not only the session; the session is cleared only when the close
   * future reports closed, otherwise it keeps its value and a failure without cause is returned.
   */
  def disconnect(force: Boolean = true): Future[SshFileTransferResponse] = {
    val disconnectPromise = Promise[SshFileTransferResponse]()
    try {
      sshClient.close(force).addListener(new SshFutureListener[CloseFuture] {
        override def operationComplete(future: CloseFuture): Unit = if (future.isClosed) {
          session = None
          disconnectPromise.success(Disconnected)
        } else {
          disconnectPromise.success(SshFileTransferFailure("Failed to disconnect ssh session", None))
        }
      })
    } catch {
      case NonFatal(ex) =>
        logger.error("client disconnect failed", ex)
        disconnectPromise.success(SshFileTransferFailure("client disconnect failed", Some(ex)))
    }
    disconnectPromise.future
  }

  /**
   * Try captures the IllegalStateException raised when no session is stored; whether the session
   * is open or authenticated is not checked here.
   */
  def sftp(): Try[SftpFileTransferClient] = Try {
    session
      .map(new SftpFileTransferClient(_))
      .getOrElse(throw new IllegalStateException("Failed to build SFTP client, check client connection"))
  }

  def scp(): Try[ScpFileTransferClient] = Try {
    session
      .map(ScpFileTransferClient.plainText)
      .getOrElse(throw new IllegalStateException("Failed to build SCP client, check client connection"))
  }

}

object SshFileTransfer {

  def apply(host: String, port: Int): SshFileTransfer = new SshFileTransfer(ConnectionSettings(host, port))

  case class ConnectionSettings(host: String, port: Int)

  /**
   * Callers match Connected, Authenticated or Disconnected against SshFileTransferFailure, whose
   * cause is None when no exception exists, as for an unconnected authenticate or an unclosed
   * disconnect.
   */
  sealed trait SshFileTransferResponse

  final case class SshFileTransferFailure(message: String, cause: Option[Throwable]) extends SshFileTransferResponse

  case object Connected extends SshFileTransferResponse

  case object Authenticated extends SshFileTransferResponse

  case object Disconnected extends SshFileTransferResponse

}
