/*
 * Holds the SSH port, timeouts, concurrency, retry and pty settings that ConnectorSshClientFactory
 * reads when building clients. The companion object holds configuration key names and the default
 * port.
 */
package com.daldatix.collector.commands.connectors.ssh

import com.daldatix.ssh.utils.SshPtyConfiguration

import scala.concurrent.duration.FiniteDuration

/**
 * The factory converts the FiniteDuration fields to milliseconds and passes clientTimeout and
 * commandTimeout through as plain Longs.
 */
case class SshConfiguration(
							 clientTimeout: Long,
							 commandTimeout: Long,
							 sshPort: Int,
							 concurrencyLevel: Int,
							 maxOpenTime: FiniteDuration,
							 graceOpenTime: FiniteDuration,
							 retries: Long,
							 sleepBetweenRetries: FiniteDuration,
							 tcpTimeout: FiniteDuration,
							 ptyLinesConfigurations: Seq[SshPtyConfiguration]
						   ) {
}

object SshConfiguration {
	val SSH_CONNECTION_TIMEOUT = "SSH_Connection_Timeout"
	val SSH_PORT = "SSH_Port"
	// configuration keys
	val DEFAULT_SSH_CLIENT_CONNECTION_TIMEOUT = "collector.clients.ssh.get-client-timeout"
	val DEFAULT_SSH_CONNECTION_TIMEOUT = "collector.clients.ssh.default-timeout"
	// default values
	val DEFAULT_SSH_PORT = 22
}
