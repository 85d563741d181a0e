/*
 * Exercises the SSH client against one local test SSH server shared by all tests:
 * expect-expression answers and line validators, command timeouts that close the session, prompt
 * detection when output and prompt arrive together, an SCP fetch, and the connection manager's
 * limit on clients. Each test builds its own PortConnectionManager, which hands out one client at
 * a time, and resets its connections in finally.
 */
package com.daldatix.ssh

import java.net.InetAddress
import java.nio.file.Files
import java.util.regex.Pattern

import com.daldatix.ssh.shell.{ExactStringExpectExpression, ExpectExpression}
import com.daldatix.ssh.utils.{Credentials, RegexPrompt, SshdShellConnector, UsernamePasswordCredentials}
import com.daldatix.stubs.devices.TestSshServer
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.collection.JavaConverters._

class SshClientTest {

  import SshClientTest._

  @Test
  def answersExpectExpressionsAndRejectsLinesThatAValidatorRefuses(): Unit = {
    val manager = newManager()
    // The question text is split in the printf below, so the echoed command line doesn't contain
    // it and only the printed prompt triggers the answer.
    val question = new ExactStringExpectExpression("Continue? ", "y\n")
    val config = configuration(expressions = Seq(question), validators = Seq(line => !line.contains("ERROR")))
    val client = manager.getClient(config)
    try {
      // The terminal echoes the answer; the question itself is consumed by its expression.
      assertEquals("y\ngot y\n", client.doCommand("printf 'Contin%s ' 'ue?'; read a; echo got $a", 5000).getCommandResponse)
      try {
        client.doCommand("echo ERROR here", 5000)
        fail("rejected line accepted")
      } catch {
        case _: CommandExecutionException =>
      }
      // A rejected line fails only that command; the session stays connected.
      assertTrue("the session stays usable", client.isConnected)
    } finally manager.resetConnections()
  }

  @Test
  def aCommandThatOutlivesItsTimeoutFailsAndClosesTheSession(): Unit =
    assertTimesOutAndCloses("sleep 5")

  @Test
  def aCommandThatKeepsPrintingPastItsTimeoutFailsWithATimeout(): Unit =
    // Output arrives every 0.4 s for about 2.4 s, so the 1000 ms timeout must fire even though
    // data keeps coming.
    assertTimesOutAndCloses("for i in 1 2 3 4 5 6; do echo $i; sleep 0.4; done")

  /**
   * Passes only if the command throws the timeout exception and the client is disconnected
   * afterwards; other exceptions propagate.
   */
  private def assertTimesOutAndCloses(command: String): Unit = {
    val manager = newManager()
    val client = manager.getClient(configuration())
    try {
      client.doCommand(command, 1000)
      fail("no timeout")
    } catch {
      case _: CommandExecutionTimeoutException => assertFalse(client.isConnected)
    } finally manager.resetConnections()
  }

  @Test
  def outputThatArrivesWithThePromptIsSplitIntoLinesWithoutTheEcho(): Unit = {
    val manager = newManager()
    // A prompt that may start with blanks matches from the line end before it; the output and the
    // prompt text come in one write.
    val client = manager.getClient(configuration(prompt = "\\s*dev> "))
    // printf joins d and ev into the prompt dev> after a and b, so the command's echo never
    // contains the prompt, and the reply is just the two lines.
    try assertEquals("a\nb\n", client.doCommand("printf 'a\\nb\\nd%s> ' ev", 5000).getCommandResponse)
    finally manager.resetConnections()
  }

  @Test
  def scpFetchOfOneFileWritesItToTheGivenPath(): Unit = {
    val remote = Files.write(Files.createTempFile("fetch", ".txt"), "content".getBytes)
    val target = Files.createTempDirectory("fetch-local").resolve("copy.txt")
    val connector = new SshdShellConnector(SshConnectionConfig("127.0.0.1", server.getPort, TestSshServer.User,
      TestSshServer.Password, null, null, 10000), RegexPrompt(Pattern.compile("dev> ")), Nil.asJava, Nil)
    // Fetches one remote file to the given local file path and closes the connector either way.
    try connector.fetchFiles(target.toString, Seq(remote.toString).asJava) finally connector.close()
    assertEquals("content", new String(Files.readAllBytes(target)))
  }

  @Test
  def handsOutAtMostTheConcurrencyLevelAndTakesBackOnlyItsOwnClients(): Unit = {
    val manager = newManager()
    val config = configuration()
    val client = manager.getClient(config)
    try {
      // The manager allows one client, so a second request while it's out returns null.
      assertNull(manager.getClient(config))
      assertEquals(1, manager.getNumberOfUsedClients)
      assertTrue(manager.returnClient(client))
      // A client already returned is refused the second time.
      assertFalse(manager.returnClient(client))
      assertSame("the idle session is reused", client, manager.getClient(config))
    } finally manager.resetConnections()
  }
}

object SshClientTest {
  private val server = TestSshServer.start()

  @AfterClass
  def stopServer(): Unit = server.stop(true)

  private def newManager() =
    new PortConnectionManager(InetAddress.getByName("127.0.0.1"), server.getPort, 1, 60000, 1000)

  private def configuration(expressions: Seq[ExpectExpression] = Nil, validators: Seq[types.LineValidator] = Nil, prompt: String = "dev> ") =
    new SshClientConfiguration(Seq[Credentials](UsernamePasswordCredentials(TestSshServer.User, TestSshServer.Password)).asJava,
      new DefaultExecutionMethod, RegexPrompt(Pattern.compile(prompt)), 20000, expressions.asJava, validators, 0, 0, Nil)
}
