/*
 * Checks that ConnectorSshClientFactory authenticates with whichever credentials work and runs
 * multi-line scripts, against one SSH test server that the companion object shares across all
 * tests and stops once after them.
 */
package com.daldatix.collector.commands.connectors.ssh

import com.daldatix.apidata.collector.clients.SshUsernamePasswordCredentials
import com.daldatix.collector.GenericFailure
import com.daldatix.ssh.SshAuthenticationFailureException
import com.daldatix.stubs.devices.TestSshServer
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.util.Failure

class ConnectorSshClientFactoryTest {

  import ConnectorSshClientFactoryTest._

  @Test
  def triesTheCredentialsUntilOneAuthenticatesAndRunsEachLineAsACommand(): Unit = {
    val client = factory.connect("127.0.0.1", "device", Set(wrong, right)).get
    try {
      // The script splits into echo a, an empty line and an indented echo b; each line runs as its
      // own command, so the output is a, an empty line, then b.
      assertEquals("a\n\nb\n", client.execute("echo a\r\n\n  echo b")(ExecutionContext.global).get)
      // Two matches the concurrencyLevel in the configuration below.
      assertEquals(2, client.availableConnections())
    } finally client.disconnect()
    assertFalse(client.isConnected)
  }

  @Test
  def failsWhenNoCredentialsAuthenticate(): Unit =
    factory.connect("127.0.0.1", "device", Set(wrong)) match {
      // When no credentials authenticate, the result must be a GenericFailure whose cause is the
      // authentication exception.
      case Failure(GenericFailure(_, Some(_: SshAuthenticationFailureException))) =>
      case other => fail(s"unexpected: $other")
    }
}

object ConnectorSshClientFactoryTest {
  private val server = TestSshServer.start()
  private val right = SshUsernamePasswordCredentials(Some(1L), TestSshServer.User, TestSshServer.Password)
  private val wrong = SshUsernamePasswordCredentials(Some(2L), TestSshServer.User, "wrong")
  private val factory = new ConnectorSshClientFactory(SshConfiguration(
    clientTimeout = 5000, commandTimeout = 20000, sshPort = server.getPort, concurrencyLevel = 2,
    maxOpenTime = 1.minute, graceOpenTime = 1.second, retries = 0, sleepBetweenRetries = Duration.Zero,
    tcpTimeout = 5.seconds, ptyLinesConfigurations = Nil))

  @AfterClass
  def stopServer(): Unit = server.stop(true)
}
