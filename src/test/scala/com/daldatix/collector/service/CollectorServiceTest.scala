package com.daldatix.collector.service

import java.io.File
import java.net.{ConnectException, ServerSocket, Socket, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorSystem
import com.daldatix.collector.CollectorApp
import com.daldatix.stubs.devices.TestSshServer
import com.daldatix.stubs.server.ManagementServerStandIn
import com.daldatix.utils.common.boot.Environment
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.rest.server.HttpServer
import com.typesafe.config.ConfigFactory
import javax.net.ssl.HttpsURLConnection
import org.apache.sshd.server.SshServer
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import spray.json._
import spray.json.DefaultJsonProtocol._

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * The collector as its main wires it, against the management server stand-in and an SSH server on
 * 127.0.0.1.
 */
class CollectorServiceTest {
  import CollectorServiceTest._

  @Test
  def startSaysHelloAndServesHealthOverHttps(): Unit = {
    assertTrue(eventually(received("hello").nonEmpty))
    val connection = new URL(s"https://127.0.0.1:$servicePort/healthcheck").openConnection().asInstanceOf[HttpsURLConnection]
    assertEquals(200, connection.getResponseCode)
    assertEquals(JsBoolean(true), fields(fields(scala.io.Source.fromInputStream(connection.getInputStream).mkString.parseJson)("knowledge-base"))("healthy"))
  }

  @Test
  def aStoppedServiceServerReleasesItsPort(): Unit = {
    val system = ActorSystem("service-server")
    val port = freePort()
    try {
      val server = new HttpServer("127.0.0.1", port, akka.http.scaladsl.server.Directives.complete("up"))(system)
      server.start()
      Await.result(server.stop(), 30.seconds)
      try {
        // A refused connection is the passing path; a successful connect fails the test, and any
        // other exception propagates.
        new Socket("127.0.0.1", port).close()
        fail("the port still takes connections")
      } catch {
        case _: ConnectException =>
      }
    } finally Await.ready(system.terminate(), 30.seconds)
  }

  @Test
  def aFailedHelloRestartsTheJobManagerAndKeepsTheCollectorRoot(): Unit = {
    // A second collector, whose server port is closed: its first hello fails, and so its job manager.
    val other = Files.createTempDirectory("collector-home").toFile
    // This collector has its own home and overwrite directory but reads the first collector's
    // knowledge directory; nothing listens on its rest-server port, so its hello can't succeed.
    val system = CollectorApp.start(new Environment(new TypesafeConfiguration(ConfigFactory.parseMap(Map(
      "daldatix.home" -> other.getPath,
      "daldatix.rest-server.port" -> freePort().toString,
      "rest-api.http.port" -> freePort().toString,
      "collector.knowledge.base-directory" -> new File(home, "knowledge").getPath,
      "collector.knowledge.overwrite-directory" -> new File(other, "overwrite").getPath).asJava).withFallback(ConfigFactory.load()))))
    try {
      // root resolves the actor path anew on each call and fails if nothing is there.
      def root = Await.result(system.actorSelection("/user/collector-watcher/collector-root").resolveOne(10.seconds), 15.seconds)
      val started = root
      val deadline = System.currentTimeMillis() + 15000
      while (System.currentTimeMillis() < deadline) {
        // For 15 seconds, checked every half second, the resolved root must equal the first one;
        // an actor stopped and created again at the same path would give an unequal reference.
        assertEquals(started, root)
        Thread.sleep(500)
      }
    } finally Await.ready(system.terminate(), 30.seconds)
  }

  @Test
  def addDeviceJobEndsInAReportCardAndMetrics(): Unit = {
    // job-add holds the credentials task and the add-device task, and both must report success.
    assertEquals(Seq("TaskSuccess", "TaskSuccess"), taskResults("job-add").map(result => fields(result)("type").convertTo[String]))
    assertTrue(eventually(received("report card").map(card => fields(fields(card)("device"))).exists { device =>
      // The os command runs uname -s -o through the test SSH server on this machine, so the
      // os.name tag taken from its first word is compared with the JVM's os.name.
      device("deviceId") == JsString("device-1") && fields(device("tags")).get("os.name").contains(JsString(System.getProperty("os.name")))
    }))
    assertTrue(eventually(metricsOf("device-1").exists(metric => fields(fields(metric)("tags")).get("im.name").contains(JsString("load")))))
  }

  @Test
  def removingAnUnknownDeviceEndsInATaskFailure(): Unit = {
    // The remove task names a device that is never added, so it fails with this message.
    val result = fields(taskResults("job-remove").head)
    assertEquals("TaskFailure", result("type").convertTo[String])
    assertEquals("Device no-such-device removing failed", result("failureReason").convertTo[String])
  }

  @Test
  def resourceGuardSuspendsAnOverloadedDeviceAndResumesIt(): Unit = {
    // device-busy carries a CPU threshold of 10 while the cpu command keeps reading 50 from
    // cpuUsage.
    assertTrue(eventually(statusChanges("device-busy").nonEmpty))
    val suspended = fields(received("status change").find(isOf("device-busy")).get)
    assertEquals(JsString("suspended"), suspended("action"))
    assertEquals(JsArray(JsObject("resourceName" -> JsString("Cpu average"), "value" -> JsNumber(50), "threshold" -> JsNumber(10))),
      suspended("reasons"))

    // Writing 5, below the threshold, lets the resource check resume the device within the 2 s
    // window and 1 s checks; the exact sequence also rules out a second suspension.
    write(cpuUsage, "5")
    assertTrue(eventually(statusChanges("device-busy") == Seq("suspended", "resumed")))
  }

  @Test
  def testInterrogationTaskAnswersWithItsOwnFailure(): Unit = {
    // Forcing the lazy val drops job-probe and job-monitoring if no earlier test did.
    secondJobs
    val result = fields(taskResults("job-probe").head)
    assertEquals("InterrogationTaskFailure", result("type").convertTo[String])
    assertEquals(JsString("t-probe"), result("taskId"))
    // The connection fails, and both the reason and the per-command failures report it.
    assertTrue(result("reason").convertTo[String].contains("SSH communication was not established"))
    assertTrue(result("failures").convertTo[List[JsValue]].exists(failure => fields(failure)("commandName") == JsString("ssh-interrogation")))
  }

  @Test
  def commandsAreRecordedEncryptedAndInsightsReachTheServer(): Unit = {
    def recorded = {
      // Reads the recording log written by logback, skipping what it held before this class
      // loaded, and keeps the text after each commands_recording marker.
      val text = if (recording.exists) new String(Files.readAllBytes(recording.toPath), UTF_8).drop(recordingStart.toInt) else ""
      text.split("\n").toSeq.collect { case line if line.contains(" commands_recording - ") => line.split(" commands_recording - ", 2)(1) }
    }
    assertTrue(eventually(recorded.nonEmpty))
    // Each recorded command must be v1: followed by Base64 characters, never plain text.
    assertTrue(recorded.forall(_.matches("v1:[A-Za-z0-9+/=]+")))

    // Insight requests carry a list; one entry must be the output of a command step on
    // device-busy.
    assertTrue(eventually(received("insight logs").flatMap(_.convertTo[List[JsValue]]).exists { insight =>
      fields(insight)("name") == JsString("command_step_output") && fields(fields(insight)("fields"))("Device_UID") == JsString("device-busy")
    }))
  }

  @Test
  def suspendTaskPausesMonitoringAndStopTaskEndsIt(): Unit = {
    secondJobs
    // device-paused is suspended for the task's duration of 1000 and then resumed, and its
    // suspension lists no reasons, unlike a resource-driven one.
    assertTrue(eventually(statusChanges("device-paused") == Seq("suspended", "resumed")))
    assertEquals(JsArray(), fields(received("status change").find(isOf("device-paused")).get)("reasons"))
    taskResults("job-monitoring") // these tasks get no reply: their results come 5 s after the stop
    // The cpu command runs every second, so over the 3 s sleep a monitored device adds metrics
    // while the stopped one adds none.
    val (stopped, paused) = (metricsOf("device-stopped").size, metricsOf("device-paused").size)
    Thread.sleep(3000)
    assertEquals(stopped, metricsOf("device-stopped").size)
    assertTrue(metricsOf("device-paused").size > paused)
  }
}

object CollectorServiceTest {
  private val home = Files.createTempDirectory("collector-home").toFile
  private val jobs = new File(home, "jobs")
  private val requests = new ConcurrentLinkedQueue[(String, JsValue)]()
  private var sshServer: SshServer = _
  private var standInSystem: ActorSystem = _
  private var collectorSystem: ActorSystem = _
  /**
   * Picked when the object loads, before start passes it as the collector's REST port.
   */
  private val servicePort = freePort()
  private val cpuUsage = new File(home, "cpu-usage")
  // logback writes the recordings under the daldatix.home system property (Surefire: target)
  private val recording = new File(sys.props.getOrElse("daldatix.home", "."), "recording/127.0.0.1.log")
  /**
   * Length of the recording before the collector starts, so tests read only this run's lines.
   */
  private val recordingStart = recording.length()

  @BeforeClass
  def start(): Unit = {
    // Every file is written before the collector starts, so its first poll finds the knowledge
    // base and the setup jobs.
    val knowledge = new File(home, "knowledge")
    knowledge.mkdirs()
    jobs.mkdirs()
    write(new File(knowledge, "os.ind"), "#! META\nname: os\ndescription: os name\ntype: interrogation\n" +
      "#! REMOTE::SSH\nuname -s -o\n#! PARSER::AWK\nNF >= 2 { setTag(\"os.name\", $1); setTag(\"vendor\", $2) }")
    write(new File(knowledge, "load.ind"), "#! META\nname: load\ndescription: load\ntype: monitoring\nmonitoring_interval: 5 seconds\n" +
      "#! REMOTE::SSH\ncat /proc/loadavg\n#! PARSER::AWK\n{ t[\"im.name\"] = \"load\"; writeDoubleMetric(t, $1) }")

    // A resource command: the device with a CPU threshold of 10 is suspended while it reads 50.
    write(cpuUsage, "50")
    write(new File(knowledge, "cpu.ind"), "#! META\nname: cpu\ndescription: cpu\ntype: monitoring\nmonitoring_interval: 1 second\n" +
      s"includes_resource_data: true\n#! REMOTE::SSH\ncat ${cpuUsage.getPath}\n#! PARSER::AWK\n" +
      "{ t[\"im.name\"] = \"cpu-usage\"; t[\"im.resource-metric\"] = \"true\"; writeDoubleMetric(t, $1) }")

    // The SSH server must run before device(), which reads its port, is first called below.
    sshServer = TestSshServer.start()
    val busy = """{"type": "DoubleDeviceParameter", "name": "Resource_Test_CriticalCPU_Threshold", "value": 10, "group": "GENERAL"}"""
    // job-setup places the credentials as s0, then adds the three devices as s1 to s3.
    dropJob("job-setup", (s"""{"type": "PlaceCredentialSetsTask", "taskId": "s0", "timestamp": 1, "credentialSets": [$credentials]}""" +:
      Seq(device("device-busy", busy), device("device-paused"), device("device-stopped")).zipWithIndex.map { case (added, i) =>
        s"""{"type": "AddDeviceTask", "taskId": "s${i + 1}", "timestamp": 1, "device": $added}"""
      }).mkString(", "))
    // The jobs of the tests are all served by the first poll (10 s after the start), run at once.
    dropJob("job-add", s"""{"type": "PlaceCredentialSetsTask", "taskId": "t1", "timestamp": 1, "credentialSets": [$credentials]},
      {"type": "AddDeviceTask", "taskId": "t2", "timestamp": 2, "device": ${device("device-1")}}""")
    // No device with this id is ever added.
    dropJob("job-remove", """{"type": "RemoveDeviceTask", "taskId": "t3", "timestamp": 3,
      "device": {"deviceId": "no-such-device", "name": "ghost", "ipAddress": "127.0.0.1"}}""")

    standInSystem = ActorSystem("stand-in")
    val standInPort = freePort()
    Await.result(ManagementServerStandIn.start(standInPort, jobs, (what, body) => requests.add(what -> body))(standInSystem), 30.seconds)

    val config = ConfigFactory.parseMap(Map(
      "daldatix.home" -> home.getPath,
      "daldatix.rest-server.port" -> standInPort.toString,
      "rest-api.http.port" -> servicePort.toString,
      "collector.knowledge.base-directory" -> knowledge.getPath,
      "collector.knowledge.overwrite-directory" -> new File(home, "overwrite").getPath,
      "collector.actors.reporter.time-threshold-for-send" -> "1s",
      "collector.resource-utilization.sliding-time-window" -> "2s",
      "collector.resource-utilization.checking-frequency" -> "1s",
      "collector.insights.send-interval" -> "1s",
      "collector.clients.ssh.sleep-between-connect-retries" -> "200ms").asJava).withFallback(ConfigFactory.load())
    collectorSystem = CollectorApp.start(new Environment(new TypesafeConfiguration(config)))
  }

  @AfterClass
  def stop(): Unit = {
    Await.ready(collectorSystem.terminate(), 30.seconds)
    Await.ready(standInSystem.terminate(), 30.seconds)
    sshServer.stop()
  }

  private def freePort(): Int = {
    // Port 0 lets the OS pick an unused port, and closing the socket releases it for the server
    // that takes it.
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  private def write(file: File, text: String): Unit = Files.write(file.toPath, text.getBytes(UTF_8))

  private def dropJob(jobId: String, tasks: String): Unit =
    write(new File(jobs, s"$jobId.json"), s"""{"jobId": "$jobId", "priority": "High", "tasks": [$tasks]}""")

  /**
   * The jobs that need the devices of job-setup monitored (and its credentials placed: a test interrogation without
   * any waits for ever), dropped together for one poll by the first test that needs them.
   */
  private lazy val secondJobs: Unit = {
    taskResults("job-setup")
    // Both devices must be monitored before they're suspended or stopped, or there'd be no metric
    // counts to compare.
    assertTrue(eventually(metricsOf("device-paused").nonEmpty && metricsOf("device-stopped").nonEmpty))
    // The task's device has no parameters, so the SSH port is 22, where the test SSH server is not.
    dropJob("job-probe", """{"type": "TestInterrogationTask", "taskId": "t-probe", "timestamp": 5, "ipAddress": "127.0.0.1"}""")
    dropJob("job-monitoring", s"""{"type": "SuspendMonitoringTask", "taskId": "t-suspend", "timestamp": 6, "duration": 1000,
      "device": ${device("device-paused")}}, {"type": "StopMonitoringTask", "taskId": "t-stop", "timestamp": 7, "device": ${device("device-stopped")}}""")
  }

  private def credentials = s"""{"id": 1, "name": "loopback", "subnets": [{"subnet": "127.0.0.1/32"}], "credentials": [
      {"type": "SshUsernamePasswordCredentials", "id": 1, "username": "${TestSshServer.User}", "password": "${TestSshServer.Password}"}]}"""

  private def device(id: String, parameters: String*): String = {
    val port = s"""{"type": "IntDeviceParameter", "name": "SSH_Port", "value": ${sshServer.getPort}, "group": "SSH_CONNECTION"}"""
    s"""{"deviceId": "$id", "name": "$id", "ipAddress": "127.0.0.1", "parameters": [${(port +: parameters).mkString(", ")}]}"""
  }

  /**
   * Curried so isOf(id) serves as a filter predicate over status-change messages.
   */
  private def isOf(deviceId: String)(message: JsValue): Boolean = fields(fields(message)("device"))("deviceId") == JsString(deviceId)

  private def statusChanges(deviceId: String): Seq[String] =
    received("status change").filter(isOf(deviceId)).map(change => fields(change)("action").convertTo[String])

  /**
   * Flattens the metric lists of all metrics requests and keeps those tagged with this device id.
   */
  private def metricsOf(deviceId: String): Seq[JsValue] = received("metrics").flatMap(fields(_)("metrics").convertTo[List[JsValue]])
    .filter(metric => fields(fields(metric)("tags")).get("im.device-id").contains(JsString(deviceId)))

  /**
   * Snapshots the queue; the backquoted pattern keeps only bodies of exactly this kind, in arrival
   * order.
   */
  private def received(what: String): Seq[JsValue] = requests.asScala.toList.collect { case (`what`, body) => body }

  private def fields(json: JsValue): Map[String, JsValue] = json.asJsObject.fields

  private def taskResults(jobId: String): Seq[JsValue] = {
    def result = received("job result").find(fields(_)("jobId") == JsString(jobId))
    assertTrue(s"result of $jobId", eventually(result.nonEmpty))
    // Fails the test if no result arrives within 60 s, then returns the job's task results in
    // order.
    fields(result.get)("taskResults").convertTo[List[JsValue]]
  }

  private def eventually(condition: => Boolean): Boolean = {
    val deadline = System.currentTimeMillis() + 60000
    // Polls every 200 ms for up to 60 s and returns the last evaluation, so the caller can assert
    // on it.
    while (!condition && System.currentTimeMillis() < deadline) Thread.sleep(200)
    condition
  }
}
