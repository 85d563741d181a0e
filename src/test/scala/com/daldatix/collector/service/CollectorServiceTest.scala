package com.daldatix.collector.service

import java.io.File
import java.net.{ServerSocket, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorSystem
import com.daldatix.collector.CollectorApp
import com.daldatix.ssh.TestSshServer
import com.daldatix.stubs.server.ManagementServerStandIn
import com.daldatix.utils.common.boot.Environment
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.http.{AcceptAllHostnameVerifier, AcceptAllX509TrustManager}
import com.typesafe.config.ConfigFactory
import javax.net.ssl.{HttpsURLConnection, SSLContext}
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
    val tls = SSLContext.getInstance("TLS")
    tls.init(null, Array(AcceptAllX509TrustManager), null)
    connection.setSSLSocketFactory(tls.getSocketFactory)
    connection.setHostnameVerifier(new AcceptAllHostnameVerifier)
    assertEquals(200, connection.getResponseCode)
    assertEquals(JsBoolean(true), fields(fields(scala.io.Source.fromInputStream(connection.getInputStream).mkString.parseJson)("knowledge-base"))("healthy"))
  }

  @Test
  def addDeviceJobEndsInAReportCardAndMetrics(): Unit = {
    val device = s"""{"deviceId": "device-1", "name": "loopback", "ipAddress": "127.0.0.1", "parameters": [
      {"type": "IntDeviceParameter", "name": "SSH_Port", "value": ${sshServer.getPort}, "group": "SSH_CONNECTION"}]}"""
    val credentials = s"""{"id": 1, "name": "loopback", "subnets": [{"subnet": "127.0.0.1/32"}], "credentials": [
      {"type": "SshUsernamePasswordCredentials", "id": 1, "username": "${TestSshServer.User}", "password": "${TestSshServer.Password}"}]}"""
    dropJob("job-add", s"""{"type": "PlaceCredentialSetsTask", "taskId": "t1", "timestamp": 1, "credentialSets": [$credentials]},
      {"type": "AddDeviceTask", "taskId": "t2", "timestamp": 2, "device": $device}""")

    assertEquals(Seq("TaskSuccess", "TaskSuccess"), taskResults("job-add").map(result => fields(result)("type").convertTo[String]))
    assertTrue(eventually(received("report card").exists { card =>
      fields(fields(fields(card)("device"))("tags")).get("os.name").contains(JsString(System.getProperty("os.name")))
    }))
    assertTrue(eventually(received("metrics").exists { message =>
      fields(message)("metrics").convertTo[List[JsValue]].map(metric => fields(fields(metric)("tags"))).exists { tags =>
        tags.get("im.name").contains(JsString("load")) && tags.get("im.device-id").contains(JsString("device-1"))
      }
    }))
  }

  @Test
  def removingAnUnknownDeviceEndsInATaskFailure(): Unit = {
    dropJob("job-remove", """{"type": "RemoveDeviceTask", "taskId": "t3", "timestamp": 3,
      "device": {"deviceId": "no-such-device", "name": "ghost", "ipAddress": "127.0.0.1"}}""")

    val result = fields(taskResults("job-remove").head)
    assertEquals("TaskFailure", result("type").convertTo[String])
    assertEquals("Device no-such-device removing failed", result("failureReason").convertTo[String])
  }
}

object CollectorServiceTest {
  private val home = Files.createTempDirectory("collector-home").toFile
  private val jobs = new File(home, "jobs")
  private val requests = new ConcurrentLinkedQueue[(String, JsValue)]()
  private var sshServer: SshServer = _
  private var standInSystem: ActorSystem = _
  private var collectorSystem: ActorSystem = _
  private val servicePort = freePort()

  @BeforeClass
  def start(): Unit = {
    val knowledge = new File(home, "knowledge")
    knowledge.mkdirs()
    jobs.mkdirs()
    write(new File(knowledge, "os.ind"), "#! META\nname: os\ndescription: os name\ntype: interrogation\n" +
      "#! REMOTE::SSH\nuname -s -o\n#! PARSER::AWK\nNF >= 2 { setTag(\"os.name\", $1); setTag(\"vendor\", $2) }")
    write(new File(knowledge, "load.ind"), "#! META\nname: load\ndescription: load\ntype: monitoring\nmonitoring_interval: 5 seconds\n" +
      "#! REMOTE::SSH\ncat /proc/loadavg\n#! PARSER::AWK\n{ t[\"im.name\"] = \"load\"; writeDoubleMetric(t, $1) }")

    sshServer = TestSshServer.start()
    standInSystem = ActorSystem("stand-in")
    val standInPort = freePort()
    Await.result(ManagementServerStandIn.start(standInPort, jobs, (what, body) => requests.add(what -> body))(standInSystem), 30.seconds)

    val config = ConfigFactory.parseMap(Map(
      "daldatix.home" -> home.getPath,
      "daldatix.rest-server.port" -> standInPort.toString,
      "rest-api.http.port" -> servicePort.toString,
      "collector.knowledge.base-directory" -> knowledge.getPath,
      "collector.knowledge.overwrite-directory" -> new File(home, "overwrite").getPath,
      "collector.actors.reporter.time-threshold-for-send" -> "1s").asJava).withFallback(ConfigFactory.load())
    collectorSystem = CollectorApp.start(new Environment(new TypesafeConfiguration(config)))
  }

  @AfterClass
  def stop(): Unit = {
    Await.ready(collectorSystem.terminate(), 30.seconds)
    Await.ready(standInSystem.terminate(), 30.seconds)
    sshServer.stop()
  }

  private def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  private def write(file: File, text: String): Unit = Files.write(file.toPath, text.getBytes(UTF_8))

  private def dropJob(jobId: String, tasks: String): Unit =
    write(new File(jobs, s"$jobId.json"), s"""{"jobId": "$jobId", "priority": "High", "tasks": [$tasks]}""")

  private def received(what: String): Seq[JsValue] = requests.asScala.toList.collect { case (`what`, body) => body }

  private def fields(json: JsValue): Map[String, JsValue] = json.asJsObject.fields

  private def taskResults(jobId: String): Seq[JsValue] = {
    def result = received("job result").find(fields(_)("jobId") == JsString(jobId))
    assertTrue(s"result of $jobId", eventually(result.nonEmpty))
    fields(result.get)("taskResults").convertTo[List[JsValue]]
  }

  private def eventually(condition: => Boolean): Boolean = {
    val deadline = System.currentTimeMillis() + 60000
    while (!condition && System.currentTimeMillis() < deadline) Thread.sleep(200)
    condition
  }
}
