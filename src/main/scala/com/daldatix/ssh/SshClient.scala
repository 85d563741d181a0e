package com.daldatix.ssh

import java.net.InetAddress

import com.daldatix.ssh.utils.{Credentials, LearnMode, SshKeyCredentials, SshdShellConnector, UsernamePasswordCredentials}
import com.typesafe.scalalogging.StrictLogging

import scala.util.Try
import scala.util.control.NonFatal

/**
 * One shell session on a device, made by a PortConnectionManager. It runs one command at a time.
 */
class SshClient(address: InetAddress, port: Int, configuration: SshClientConfiguration) extends StrictLogging {

  private val host = address.getHostAddress
  @volatile private var connector: SshdShellConnector = _
  @volatile private var connectedAt: Long = 0L

  /**
   * Opens the session with the credentials (the caller hands over one at a time). A failure to
   * reach the device (refused or timed out) is tried again up to `retries` more times; any other
   * failure is thrown.
   */
  def connect(): Unit = {
    connector = open(configuration.getCredentials.get(0), configuration.getRetries)
    connectedAt = System.currentTimeMillis()
  }

  def isConnected: Boolean = Option(connector).exists(_.isOpen)

  /**
   * The time the session was opened (ms since the epoch); 0 before.
   */
  def openedAt: Long = connectedAt

  /**
   * Runs one command. A failure to run it leaves the shell in an unknown state, so the session is
   * closed; output that a line validator rejects fails the command but keeps the session.
   */
  def doCommand(command: String, timeout: Long): SshCommandResponse = {
    if (!isConnected) throw new SshClientException(s"SSH client for $host:$port is not connected")
    val output = try {
      configuration.getExecutionMethod.execute(connector, command, timeout, configuration.getExpectExpressions)
    } catch {
      case NonFatal(e) =>
        disconnect()
        throw e
    }
    output.split("\n").find(line => configuration.getLineValidators.exists(valid => !valid(line))).foreach { line =>
      throw new CommandExecutionException(s"Rejected output line of command [$command] on $host: $line")
    }
    new SshCommandResponse(output)
  }

  def disconnect(): Unit = Option(connector).foreach { c =>
    connector = null
    Try(c.close())
  }

  private def open(credentials: Credentials, retriesLeft: Long): SshdShellConnector = {
    try {
      new SshdShellConnector(
        connectionConfig(credentials),
        Option(configuration.getPrompt).getOrElse(LearnMode()),
        configuration.getExpectExpressions,
        configuration.getPtyConfigurations)
    } catch {
      case e@(_: SshClientOpenConnectionException | _: SshConnectionTimeoutException) if retriesLeft > 0 =>
        logger.debug(s"Connecting to $host:$port failed, ${retriesLeft} retries left: ${e.getMessage}")
        Thread.sleep(configuration.getSleepBetweenRetries)
        open(credentials, retriesLeft - 1)
    }
  }

  private def connectionConfig(credentials: Credentials): SshConnectionConfig = {
    val timeout = configuration.getConnectionTimeout
    credentials match {
      case UsernamePasswordCredentials(user, password) =>
        SshConnectionConfig(host, port, user, password, null, null, timeout)
      case SshKeyCredentials(user, key, passphrase) =>
        SshConnectionConfig(host, port, user, null, key, passphrase, timeout)
    }
  }
}

/**
 * The output of one command, its lines joined by "\n".
 */
class SshCommandResponse(commandResponse: String) {
  def getCommandResponse: String = commandResponse
}
