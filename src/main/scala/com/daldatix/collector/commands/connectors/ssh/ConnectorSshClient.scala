/*
 * Runs shell commands over SSH on one host by borrowing a client from a shared
 * PortConnectionManager, running each non-blank line of a command string in turn, and then
 * returning the client. The public execute checks the connected flag, getClient polls the manager
 * once per interval until clientTimeout runs out, and the private execute runs the lines and hands
 * the client back. disconnect resets the manager's connections and clears the flag for good. After
 * that, execute throws and both connection counts report zero.
 */
package com.daldatix.collector.commands.connectors.ssh

import com.daldatix.apidata.time.TimeUtils
import com.daldatix.collector.GenericFailure
import com.daldatix.ssh.{PortConnectionManager, SshClient, SshClientConfiguration}
import com.daldatix.ssh.utils.Credentials
import com.daldatix.utils.common.TryHelper._
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.util.{Failure, Try}

class ConnectorSshClient(
  connectionManager: PortConnectionManager,
  clientConfiguration: SshClientConfiguration,
  clientTimeout: Long,
  hostNickname: String) extends StrictLogging {

  import ConnectorSshClient._
  import scala.collection.JavaConverters._

  private var connected = true

  /**
   * Executes the given command
   */
  def execute(command: String)(implicit ec: ExecutionContext): Try[String] = {
    // This throws directly instead of returning a Failure, so callers get an exception rather than
    // a failed Try.
    if (!connected) throw new GenericFailure(s"SSH client for ${hostNickname} (${connectionManager.getHostAddress()}) is disconnected")

    for {
      client <- getClient()
      result <- execute(client, command)
    } yield result
  }

  
  def disconnect(): Unit = {
     if (connected) {
       connectionManager.resetConnections()
       connected = false
     }
  }

  
  def isConnected: Boolean = connected

  
  def availableConnections(): Int = {
    if (connected) {
      // This is the manager's session limit minus the clients in use; for example, a limit of 5
      // with 2 in use gives 3.
      connectionManager.getMaxConcurrentSessions - busyConnections
    } else {
      0
    }
  }

  
  def busyConnections(): Int = {
    if (connected) {
      connectionManager.getNumberOfUsedClients
    } else {
      0
    }
  }

  
  def credentials: Credentials = {
    // head throws if the configuration holds no credentials.
    clientConfiguration.getCredentials.asScala.head
  }

  /**
    * Get ssh client. This method checks the configured
    * timeout in order to try to get a client.  An error
    * is returned if the timeout is exceeded.
    */
  private def getClient(): Try[SshClient] = {
    val acquisitionTime = System.currentTimeMillis()
    val endTime = acquisitionTime + clientTimeout

    Try {
      var client = attemptConnection()
      // The loop sleeps only if a full interval still fits before endTime. With a 2500 ms timeout,
      // attempts run at about 0, 1000 and 2000 ms. With a timeout of 0, only one attempt is made.
      while (client.isEmpty && ((System.currentTimeMillis() + CLIENT_WAIT_INTERVAL.toMillis) < endTime)) {
        logger.debug(s"waiting to get ssh connection for ${hostNickname} (${connectionManager.getHostAddress()}). Total wait so far: ${System.currentTimeMillis() - acquisitionTime} ms")
        TimeUtils.safeSleep(CLIENT_WAIT_INTERVAL.toMillis)
        client = attemptConnection()
      }

      client getOrElse {
        throw new GenericFailure(s"Can't get SSH client for ${hostNickname} (${connectionManager.getHostAddress()}) after ${clientTimeout} milliseconds")
      }
    }
  }

  private def execute(client: SshClient, multiCommand: String): Try[String] = {
    // Splits on LF or CRLF, trims each line and drops blank ones, so "a\r\n\n b" gives Seq("a",
    // "b").
    val commands = multiCommand.split("\r?\n").toSeq.map(_.trim).filterNot(_.isEmpty)

    // Every line runs, even after an earlier one fails, because each Try is built on its own.
    val resultAttempts = for (command <- commands) yield {
      Try {
        logger.debug(s"${hostNickname}: Running SSH commmand: ${command}")
        client.doCommand(command, clientConfiguration.getConnectionTimeout).getCommandResponse
      }.recoverWith { case e: Throwable =>
        logger.error(s"Failed to execute command on ${hostNickname} (${connectionManager.getHostAddress()}): ${command}, reason: ${e.getMessage}", e)
        Failure(e)
      }
    }

    // The client is handed back before results are combined. If handing it back fails, all command
    // output is discarded.
    if (connectionManager.returnClient(client)) {
      resultAttempts.flattenAttempts.map(results => results.mkString("\n"))
    } else {
      Failure(GenericFailure(s"Can't return client of ${hostNickname} (${connectionManager.getHostAddress()}). Command: ${multiCommand}"))
    }
  }

  private def attemptConnection(): Option[SshClient] = {
    Option(connectionManager.getClient(clientConfiguration)).map { client =>
      // A disconnected client goes back to the manager before the failure is thrown. getClient's
      // Try catches the failure, which ends the waiting loop at once.
      if (!client.isConnected) {
        connectionManager.returnClient(client)
        throw new GenericFailure(s"Can't connect to ${hostNickname} (${connectionManager.getHostAddress()})")
      }
      client
    }
  }

}

object ConnectorSshClient {
  /**
   * The pause between client attempts in getClient.
   */
  private val CLIENT_WAIT_INTERVAL = 1000.millis
}
