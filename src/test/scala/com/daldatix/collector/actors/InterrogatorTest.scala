/*
 * Runs an Interrogator against a local SSH test server with three compiled interrogation commands
 * and checks which ones run. The commands chain through their requires sections: the vendor tag
 * that one command sets decides which of the other two may run. The actor system and the server
 * are set up inside the test and torn down in finally.
 */
package com.daldatix.collector.actors

import akka.actor.ActorSystem
import akka.pattern.ask
import akka.util.Timeout
import com.daldatix.apidata.collector.clients.SshUsernamePasswordCredentials
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.Interrogator.{InterrogatorResult, InterrogatorSuccessResult, StartInterrogation}
import com.daldatix.collector.actors.interrogation.FullInterrogation
import com.daldatix.collector.commands.GlobalVariablesNames
import com.daldatix.collector.commands.connectors.{ConnectorProtocol, ConnectorRef}
import com.daldatix.collector.commands.connectors.ssh.{SshActor, SshConfiguration}
import com.daldatix.collector.commands.connectors.ssh.SshActor.{SshConnectionDetails, SshProtocol}
import com.daldatix.collector.commands.dsl.CollectorCommandDslCompilerFactory
import com.daldatix.collector.knowledge.CollectorCommands
import com.daldatix.stubs.devices.TestSshServer
import com.daldatix.utils.common.instrument.measures.{EmptyMeasurer, MetricMeasurer}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class InterrogatorTest {

  /**
   * Compiles an interrogation command that stores the first field of its SSH output as the given
   * tag; $$ in the interpolated string yields the literal $1 that the AWK parser needs, and get
   * throws if the source fails to compile.
   */
  private def command(name: String, requires: String, remote: String, tag: String) =
    CollectorCommandDslCompilerFactory.createFullCompiler().compile(
      s"""#! META
         |name: $name
         |description: finds $tag
         |type: interrogation
         |requires:
         |  $requires
         |#! REMOTE::SSH
         |$remote
         |#! PARSER::AWK
         |{ setTag("$tag", $$1) }""".stripMargin).get

  @Test
  def runsTheCommandsThatTheGatheredTagsAllowUntilTheDeviceIsKnown(): Unit = {
    val server = TestSshServer.start()
    val system = ActorSystem("interrogator-test")
    implicit val measurer: MetricMeasurer = EmptyMeasurer
    implicit val timeout: Timeout = 60.seconds
    try {
      val ssh = SshActor.props(SshConfiguration(clientTimeout = 10000, commandTimeout = 10000, sshPort = server.getPort,
        concurrencyLevel = 2, maxOpenTime = 1.minute, graceOpenTime = 10.seconds, retries = 1, sleepBetweenRetries = 100.millis,
        tcpTimeout = 5.seconds, ptyLinesConfigurations = Seq()))
      val connectors = Map[ConnectorProtocol, ConnectorRef](SshProtocol -> new ConnectorRef(SshProtocol, system.actorOf(ssh)))
      // vendor runs once ssh is true; os needs vendor acme, which the first command sets from its
      // echo; other-os needs vendor other, so it must not run at all.
      val commands = new CollectorCommands(Set(
        command("vendor", "ssh: true", "echo acme", "vendor"),
        command("os", "vendor: acme", "echo linux", "os.name"),
        command("other-os", "vendor: other", "echo bsd", "os.name")))
      val device = DeviceInfo("d1", "dev", "127.0.0.1", Map.empty, Map(GlobalVariablesNames.IP_ADDR_TAG -> "127.0.0.1"))
      val interrogator = system.actorOf(Interrogator.props(FullInterrogation, device, connectors, None, _ => false, Set()))

      val details = SshConnectionDetails(Set(SshUsernamePasswordCredentials(TestSshServer.User, TestSshServer.Password)))
      // The ask timeout and the Await limit are both 60 seconds; any result other than a success
      // fails the test and shows what came back.
      Await.result((interrogator ? StartInterrogation(commands, Map(SshProtocol -> details))).mapTo[InterrogatorResult], 60.seconds) match {
        case InterrogatorSuccessResult(tags, successes, failures) =>
          assertEquals(Some("acme"), tags.get("vendor"))
          assertEquals(Some("linux"), tags.get("os.name"))
          // ssh-interrogation is expected among the successes alongside the two commands whose
          // requirements were met; other-os appears neither here nor among the failures.
          assertEquals(Set("ssh-interrogation", "vendor", "os"), successes.map(_.commandName).toSet)
          assertTrue(failures.isEmpty)
        case other => fail(s"interrogation failed: $other")
      }
    } finally {
      // Runs even when an assertion fails, so neither the actor system nor the SSH server outlives
      // the test.
      system.terminate()
      server.stop(true)
    }
  }
}
