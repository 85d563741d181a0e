/*
 * Builds a connected SSH client for one host by trying each credential set in turn until one
 * authenticates. The public connect folds over the set: only an authentication failure moves on to
 * the next credential, and any success or other failure is carried through the rest of the fold.
 * The private connect builds a port connection manager and client configuration from
 * SshConfiguration, then checks connectivity before returning the client. Any final failure is
 * wrapped with the host nickname and IP.
 */
package com.daldatix.collector.commands.connectors.ssh

import com.google.common.net.InetAddresses
import com.daldatix.apidata.collector.clients.{SshCredentials, SshKeyCredentials, SshUsernamePasswordCredentials}
import com.daldatix.collector.GenericFailure
import com.daldatix.ssh.utils.{Credentials, UsernamePasswordCredentials}
import com.daldatix.ssh.{DefaultExecutionMethod, PortConnectionManager, SshAuthenticationFailureException, SshClientConfiguration}

import scala.collection.JavaConversions._
import scala.util.{Failure, Try}

class ConnectorSshClientFactory(sshConfiguration: SshConfiguration) {

	def connect(hostIp: String, hostNickname: String, credentials: Set[SshCredentials]): Try[ConnectorSshClient] =
	{
		// Seeding with an authentication failure makes the first credential get tried, and an
		// empty set returns this seed, which recoverWith wraps. Credentials are tried in the set's
		// iteration order.
		credentials.foldLeft[Try[ConnectorSshClient]](Failure(new SshAuthenticationFailureException("", ""))) { (t, nextCredentials) =>
			t match {
				// E.g. if the first of three credentials fails authentication and the second
				// succeeds, that Success passes the third unchanged, so the third is never tried.
				case Failure(_: SshAuthenticationFailureException) => connect(hostIp, hostNickname, nextCredentials)
				case _ => t
			}
		}.recoverWith { case t: Throwable => Failure(new GenericFailure(s"Failed to connect to $hostNickname ($hostIp)", Some(t))) }
	}

	/**
	 * Try turns any thrown exception into a Failure, including a malformed IP rejected by
	 * InetAddresses.forString.
	 */
	private def connect(hostIp: String, hostNickname: String, credentials: SshCredentials)
					   : Try[ConnectorSshClient] = Try {

		val manager: PortConnectionManager = new PortConnectionManager(
			InetAddresses.forString(hostIp),
			sshConfiguration.sshPort,
			sshConfiguration.concurrencyLevel,
			sshConfiguration.maxOpenTime.toMillis,
			sshConfiguration.graceOpenTime.toMillis)

		val clientConfiguration = new SshClientConfiguration(
			Seq(toSshConnectorCredentials(credentials)),
			new DefaultExecutionMethod(),
			null,
			sshConfiguration.commandTimeout,
			null,
			Seq[com.daldatix.ssh.types.LineValidator](),
			sshConfiguration.retries,
			sshConfiguration.sleepBetweenRetries.toMillis,
			sshConfiguration.ptyLinesConfigurations)

		// attempt to establish an ssh connection, to ensure the credentials work and the device is up
		manager.checkConnectivity(clientConfiguration)
		// The client receives the same manager and configuration that just passed the connectivity
		// check.
		new ConnectorSshClient(manager, clientConfiguration, sshConfiguration.clientTimeout, hostNickname)
	}

	/**
	 * Maps each collector credential case class to its ssh library equivalent, dropping the first
	 * field.
	 */
	private def toSshConnectorCredentials(credentials: SshCredentials): Credentials = {
		credentials match {
			case SshUsernamePasswordCredentials(_, username, password) => new UsernamePasswordCredentials(username, password)
			case SshKeyCredentials(_, username, key, passphrase) => new com.daldatix.ssh.utils.SshKeyCredentials(username, key, passphrase)
		}
	}
}
