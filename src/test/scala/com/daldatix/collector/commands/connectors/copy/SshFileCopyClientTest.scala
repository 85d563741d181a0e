/*
 * Checks that SshFileCopyClient copies over both SCP and SFTP from a local test SSH server, and
 * that CopyActor answers a pending Connect when it is told to disconnect. JUnit creates a new
 * instance for each test, so every test starts its own server, connects a client in the
 * constructor and builds a fresh remote tree; the After method disconnects and stops the server.
 */
package com.daldatix.collector.commands.connectors.copy

import java.nio.file.Files

import akka.actor.ActorSystem
import akka.pattern.ask
import akka.util.Timeout
import com.daldatix.apidata.collector.clients.SshUsernamePasswordCredentials
import com.daldatix.collector.commands.connectors.messages.{Connect, ConnectionFailed, Disconnect, Disconnected}
import com.daldatix.collector.commands.connectors.ssh.SshConfiguration
import com.daldatix.collector.commands.remote.CopyOperation.{CopyOperationProtocol, Scp, Sftp}
import com.daldatix.collector.commands.remote.CopyOperationEntry
import com.daldatix.stubs.devices.TestSshServer
import com.daldatix.utils.common.instrument.measures.{EmptyMeasurer, MetricMeasurer}
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}

class SshFileCopyClientTest {

  private val server = TestSshServer.start()
  private val client = new SshFileCopyClient("127.0.0.1", server.getPort)(ExecutionContext.global)
  // The connection is made and asserted while the instance is built, so a failed login fails each
  // test before its body runs.
  assertEquals(SshFileCopyClient.CopyClientConnected, Await.result(client.connect(Set(
    SshUsernamePasswordCredentials(Some(1L), TestSshServer.User, TestSshServer.Password))), 10.seconds))

  // remote tree: logs/a.log, logs/b.txt, logs/sub/c.log
  private val remote = Files.createTempDirectory("copy-remote")
  /**
   * createDirectories returns logs/sub, whose parent is the logs directory that the files are
   * written under.
   */
  private val logs = Files.createDirectories(remote.resolve("logs/sub")).getParent
  // Each file holds its own relative name, so the content check can tell the copies apart.
  Seq("a.log", "b.txt", "sub/c.log").foreach(name => Files.write(logs.resolve(name), name.getBytes))

  @After
  def stop(): Unit = {
    Await.result(client.disconnect(), 10.seconds)
    server.stop(true)
  }

  @Test
  def scpAndSftpCopyADirectoryWhosePathHasVariablesAndTheFilesMatchingAPattern(): Unit =
    for (protocol <- Seq(Scp, Sftp)) {
      val target = Files.createTempDirectory("copy-local")
      // The ${dir} variable in the source is filled with the remote root from the map; the result
      // maps each remote path to its local copy.
      def copy(source: String, recursive: Boolean) = Await.result(client.copy(
        Seq(CopyOperationEntry(source, mandatory = true, deleteOnCopy = false, recursive)), target, Map("dir" -> remote.toString), Some(protocol)),
        10.seconds)

      val copied = copy("${dir}/logs", recursive = true)
      assertEquals(target.resolve("logs/sub/c.log"), copied(logs.resolve("sub/c.log")))
      assertEquals(target.resolve("logs/b.txt"), copied(logs.resolve("b.txt")))
      assertEquals("sub/c.log", new String(Files.readAllBytes(target.resolve("logs/sub/c.log"))))
      // A non-recursive pattern matches only a.log directly in logs and copies it flat into the
      // target; protocol.name labels a failed assertion.
      assertEquals(protocol.name, Map(logs.resolve("a.log") -> target.resolve("a.log")), copy("${dir}/logs/*.log", recursive = false))
    }

  @Test
  def copyActorDisconnectedWhileConnectingAnswersTheWaitingConnect(): Unit = {
    val system = ActorSystem("copy-actor")
    implicit val measurer: MetricMeasurer = EmptyMeasurer
    implicit val timeout: Timeout = 10.seconds
    try {
      val actor = system.actorOf(CopyActor.props(
        SshConfiguration(10000, 10000, server.getPort, 1, 1.minute, 1.minute, 0, 1.second, 10.seconds, Nil), SshFileCopyClient.build))
      val connect = actor ? Connect("127.0.0.1", "device", CopyActor.CopyConnectionDetails(Set(
        SshUsernamePasswordCredentials(Some(1L), TestSshServer.User, TestSshServer.Password))))

      // A Disconnect sent right after Connect must still be acknowledged, and the waiting Connect
      // must then end as ConnectionFailed.
      assertEquals(Disconnected(CopyActor.CopyProtocol), Await.result(actor ? Disconnect, 10.seconds))
      assertTrue(Await.result(connect, 10.seconds).isInstanceOf[ConnectionFailed])
    } finally system.terminate()
  }
}
