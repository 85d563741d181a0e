/*
 * Exercises each command runner mode end to end and judges results only by the text the app writes
 * to its -o log file. SSH cases start a local test server in each test and stop it in finally, and
 * HTTPS cases terminate their actor system the same way. Example paths are relative to the working
 * directory, so the tests must run from where examples/command-runner is found.
 */
package com.daldatix.collector.commandrunner

import java.io.File
import java.nio.file.Files

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ContentTypes, HttpEntity}
import akka.http.scaladsl.server.Directives._
import akka.pattern.ask
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Source
import akka.util.{ByteString, Timeout}
import com.daldatix.collector.commands.connectors.http.{HttpActor, HttpConfiguration}
import com.daldatix.collector.commands.connectors.messages._
import com.daldatix.collector.commands.remote.HttpOperation
import com.daldatix.stubs.devices.{TestHttpDevice, TestSshServer}
import com.daldatix.utils.common.cli.CliAppLoggerFactory
import com.daldatix.utils.common.instrument.measures.{EmptyMeasurer, MetricMeasurer}
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Runs the command runner as its main does, on the commands of examples/command-runner, and reads what it logged;
 * the last case drives its HTTPS connector directly.
 */
class CommandRunnerAppTest {
  private val examples = new File("examples/command-runner")
  private val loadAverage = new File(examples, "src/load-average.ind").getPath

  /**
   * Each run logs to a new file in its own temporary directory, so no two runs mix their output;
   * an empty string means the app wrote no log, which the unknown-option case relies on.
   */
  private def run(args: String*): String = {
    val log = new File(Files.createTempDirectory("command-runner-log").toFile, "run.log")
    new CommandRunnerApp(new CommandRunnerArgsParser, new CliAppLoggerFactory, new CommandRunnerFactory).run(args.toArray ++ Array("-o", log.getPath))
    if (log.exists) FileUtils.readFileToString(log, "UTF-8") else ""
  }

  @Test
  def compileOnlySaysWhetherTheCommandCompilesOrWhyNot(): Unit = {
    assertTrue(run("compile-only", "-s", loadAverage).contains("'load-average' compiles"))

    val broken = File.createTempFile("broken", ".ind")
    // weekly is not a known command type, so compiling must fail and the log must name it.
    FileUtils.writeStringToFile(broken, "#! META\nname: broken\ndescription: d\ntype: weekly\n#! REMOTE::SSH\nuptime", "UTF-8")
    val log = run("compile-only", "-s", broken.getPath)
    assertTrue(log, log.contains("Couldn't compile source file") && log.contains("Unknown type: weekly"))
  }

  @Test
  def parseOnlyPrintsTheMetricsOfRawInputAndRejectsAnUnknownOption(): Unit = {
    // Parses raw text without any device; 3 metrics are expected, and the 15min period gets 0.59,
    // the third value.
    val log = run("parse-only", "-s", loadAverage, "--input", "0.52 0.58 0.59 2/311 12345")
    assertTrue(log, log.contains("Found 3 metrics") && log.contains("Tags: period = 15min ||| Value:            0.59"))

    // The misspelled --inptu option must end the run before anything is logged.
    assertEquals("", run("parse-only", "-s", loadAverage, "--inptu", "0.52"))
  }

  @Test
  def testStoresACaseThenReportsItPassedAndFailedOnceTheExpectedResultDiffers(): Unit = {
    val repository = Files.createTempDirectory("command-runner-repository").toFile
    val source = new File(repository, "src/disk-size.ind")
    FileUtils.copyFile(new File(examples, "src/disk-size.ind"), source)
    new File(repository, "test").mkdir()
    // Copying the source into a temporary repository that has a test directory makes --create-test
    // store the two-disks case under test/disk-size; the later runs replay it.
    run("test", "-s", source.getPath, "--create-test", "--case", "two-disks", "--input-file", new File(examples, "inputs/lsblk.json").getPath)

    assertTrue(run("test", "-s", source.getPath).contains("Test case 'two-disks' passed"))

    val output = new File(repository, "test/disk-size/two-disks/output.json")
    // Changing 1073741824 to 1 in the stored expectation makes it differ from the parsed result,
    // so the same run must now report a mismatch and not pass.
    FileUtils.writeStringToFile(output, FileUtils.readFileToString(output, "UTF-8").replace("1073741824", "1"), "UTF-8")
    val log = run("test", "-s", source.getPath)
    assertTrue(log, !log.contains("passed") && log.contains("Result doesn't have the same metrics as expected"))
  }

  @Test
  def fullCommandTriesTheNextSshCredentialsInterrogatesThenMonitorsAndCopiesABackup(): Unit = {
    val server = TestSshServer.start()
    // The user is given twice, first with a wrong password, so the run succeeds only if it goes on
    // to the next credentials.
    val ssh = Seq("--ip", "127.0.0.1", "--ssh-port", server.getPort.toString, "--ssh-password", s"${TestSshServer.User}=wrong",
      "--ssh-password", s"${TestSshServer.User}=${TestSshServer.Password}")
    try {
      val backupDir = Files.createTempDirectory("command-runner-backup").toFile
      val log = run("full-command" +: "-s" +: new File(examples, "src").getPath +: "-s" +: new File(examples, "backup/os-release.ind").getPath +:
        "--backup-dir" +: backupDir.getPath +: ssh: _*)
      assertTrue(log, log.contains("Interrogation success") && log.contains("os.name -> Linux") &&
        log.contains("Metric Name: load-average ||| Tags: period = 15min"))
      assertEquals(FileUtils.readFileToString(new File("/etc/os-release"), "UTF-8"),
        FileUtils.readFileToString(new File(backupDir, "os-release/os-release"), "UTF-8"))
    } finally server.stop(true)
  }

  @Test
  def fullCommandRunsASingleFileWithTheTagsOfItsInterrogation(): Unit = {
    val server = TestSshServer.start()
    val command = File.createTempFile("connected", ".ind")
    // A plain, uninterpolated string, so ${ssh} reaches the file unexpanded for the runner to fill
    // from the interrogation tags.
    FileUtils.writeStringToFile(command, "#! META\nname: connected\ndescription: d\ntype: interrogation\n" +
      "#! REMOTE::SSH\necho ${ssh}\n#! PARSER::AWK\n{ setTag(\"connected\", $1) }", "UTF-8")
    try {
      val log = run("full-command", "-s", command.getPath, "--ip", "127.0.0.1", "--ssh-port", server.getPort.toString,
        "--ssh-password", s"${TestSshServer.User}=${TestSshServer.Password}")
      assertTrue(log, log.contains("connected = true"))
    } finally server.stop(true)
  }

  @Test
  def fullCommandRunsACommandOfTwoSourcesInEach(): Unit = {
    val server = TestSshServer.start()
    try {
      // load-average is passed both as a file and inside the src directory, and must run once per
      // source, so its metric line appears exactly twice.
      val log = run("full-command", "-s", loadAverage, "-s", new File(examples, "src").getPath, "--ip", "127.0.0.1",
        "--ssh-port", server.getPort.toString, "--ssh-password", s"${TestSshServer.User}=${TestSshServer.Password}")
      assertEquals(log, 2, "Metric Name: load-average \\|\\|\\| Tags: period = 15min".r.findAllMatchIn(log).size)
    } finally server.stop(true)
  }

  @Test
  def fullCommandInterrogatesAnHttpsDeviceWithAnApiKeyThenMonitorsItWithBasicAuthentication(): Unit = {
    implicit val system: ActorSystem = ActorSystem("http-device")
    try {
      // Port 0 lets the system choose a free port, which is read back from the bound address.
      val port = TestHttpDevice.start(0).localAddress.getPort
      val log = run("full-command", "-s", new File(examples, "http").getPath, "--ip", "127.0.0.1", "--https-port", port.toString,
        "--http-basic", s"${TestHttpDevice.User}=${TestHttpDevice.Password}", "--api-key", TestHttpDevice.ApiKey)
      // The vendor tag is expected to equal this JVM's java.vendor property, as reported by the
      // test device.
      assertTrue(log, log.contains("Interrogation success") && log.contains(s"vendor -> ${sys.props("java.vendor")}") &&
        log.contains("Metric Name: memory-pool-used ||| Tags: pool = "))
    } finally system.terminate()
  }

  @Test
  def httpConnectorDisconnectedWhileAResponseBodyIsStillReadAnswersTheOperation(): Unit = {
    implicit val system: ActorSystem = ActorSystem("slow-device")
    implicit val measurer: MetricMeasurer = EmptyMeasurer
    implicit val timeout: Timeout = 10.seconds
    try {
      // The headers come at once; the second part of the body a second later.
      val body = Source(List("a", "b")).map(ByteString(_)).throttle(1, 1.second)
      // /slow streams its throttled body, so the response is still arriving when the test
      // disconnects.
      val port = Await.result(Http().newServerAt("127.0.0.1", 0).bind(
        pathSingleSlash(complete("ok")) ~ path("slow")(complete(HttpEntity(ContentTypes.`text/plain(UTF-8)`, body)))), 10.seconds).localAddress.getPort
      val actor = system.actorOf(HttpActor.props(HttpConfiguration(Seq(port), 1, 10.seconds, 1), "http", ActorMaterializer()))
      Await.result(actor ? Connect("127.0.0.1", "device", HttpActor.HttpsConnectionDetails(Set.empty)), 10.seconds)

      val result = actor ? Execute(HttpOperation("/slow"), "slow", Map.empty, Map.empty)
      // Waits until the actor stops counting the request as using a connection, then disconnects
      // while the body is still arriving; the pending ask must still complete with the full body
      // ab.
      while (Await.result(actor ? GetStatus, 10.seconds).asInstanceOf[Connected].busyConnections > 0) Thread.sleep(10)
      actor ! Disconnect
      assertEquals("ab", Await.result(result, 10.seconds).asInstanceOf[ConnectorExecutionSucceeded[String]].result)
    } finally system.terminate()
  }
}
