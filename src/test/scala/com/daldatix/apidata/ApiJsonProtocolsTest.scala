/*
 * Checks that the API JSON protocols round-trip jobs, job results and metric messages, keep each
 * task and result kind apart, reject unknown task types and write a status field on task results.
 */
package com.daldatix.apidata

import com.daldatix.apidata.ApiJsonProtocols._
import com.daldatix.apidata.collector.clients._
import com.daldatix.apidata.collector.taskmanager._
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.apidata.device.{DeviceInfo, IntDeviceParameter, ParameterGroup}
import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, MetricMessage}
import org.junit.Assert._
import org.junit.Test
import spray.json._

import scala.concurrent.duration._

class ApiJsonProtocolsTest {

  private val device = DeviceInfo("d1", "router", "10.0.0.1",
    Map("ssh.port" -> IntDeviceParameter("ssh.port", 2222, ParameterGroup.SSH_CONNECTION)), Map("vendor" -> "acme"))

  /**
   * Writes the value as compact JSON text and parses it back, so both the writer and the reader of
   * the implicit format are exercised.
   */
  private def roundTrip[T: JsonFormat](value: T): T = value.toJson.compactPrint.parseJson.convertTo[T]

  @Test
  def jobWithTasksOfSeveralKindsSurvivesJson(): Unit = {
    val credentialSet = CredentialSet(Some(7L), "lab", Seq(CredentialSetSubnet(Subnet("10.0.0.0/24"))),
      Seq(SshUsernamePasswordCredentials(Some(1L), "admin", "pw"), SshKeyCredentials("root", "KEY", ""),
        HttpBasicAuthentication("u", "p"), ApiKey("k")))
    // One task of each of four kinds, with distinct ids and timestamps, so any loss of kind or
    // order shows in the list assertions below.
    val job = Job("job-1", JobPriority.High, List(
      AddDeviceTask(device, "t1", 100L),
      SuspendMonitoringTask(device, Some(90.seconds), "t2", 200L),
      PlaceCredentialSetsTask(Seq(credentialSet), "t3", 300L),
      TestInterrogationTask("10.0.0.9", "t4", 400L)))

    val read = roundTrip(job)

    assertEquals(JobPriority.High, read.priority)
    assertEquals(List("AddDeviceTask", "SuspendMonitoringTask", "PlaceCredentialSetsTask", "TestInterrogationTask"), read.tasks.map(_.name))
    assertEquals(List("t1", "t2", "t3", "t4"), read.tasks.map(_.taskId))
    assertEquals(List(100L, 200L, 300L, 400L), read.tasks.map(_.timestamp))
    // The pattern binds only the device; a task of another kind would throw MatchError and fail
    // the test.
    read.tasks(0) match { case AddDeviceTask(d) => assertEquals(device, d) }
    assertEquals(job.tasks(1), read.tasks(1))
    assertEquals(job.tasks(2), read.tasks(2))
    assertTrue(read.tasks(3).isInstanceOf[OnDemandTask])
  }

  /**
   * A type name the task format does not know must raise DeserializationException instead of
   * producing a task.
   */
  @Test(expected = classOf[DeserializationException])
  def unknownTaskTypeIsRejected(): Unit =
    """{"type": "RebootTask", "taskId": "t1", "timestamp": 1}""".parseJson.convertTo[Task]

  @Test
  def jobResultKeepsResultKindsAndWritesStatus(): Unit = {
    val result = JobResult("c1", "job-1", List(
      TaskSuccess("t1", "AddDeviceTask", "added"),
      TaskFailure("t2", "RemoveDeviceTask", "failed", Some("trace")),
      InterrogationTaskFailure("t3", "no vendor", Seq(InterrogationTaskCommandFailure("uname", "timeout")))))

    val json = result.toJson
    assertEquals(result, json.convertTo[JobResult])
    // Statuses are read from the written JSON; both failure kinds are expected to write Failure,
    // so only the convertTo comparison above tells them apart.
    val statuses = json.asJsObject.fields("taskResults").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("status"))
    assertEquals(Vector(JsString("Success"), JsString("Failure"), JsString("Failure")), statuses)
  }

  @Test
  def metricsSurviveJsonIncludingNonFiniteValues(): Unit = {
    val message = MetricMessage(List(
      DoubleMetric(Map("im.name" -> "cpu"), 12.5, 1L),
      ComplexMetric(Map("im.name" -> "ifaces"), JsArray(JsObject("name" -> JsString("eth0"))), 2L)))

    assertEquals(message, roundTrip(message))
    // NaN is not a valid JSON number, yet a metric holding it must still survive the round trip;
    // NaN never equals itself, so it is checked with isNaN.
    val nan = roundTrip(MetricMessage(List(DoubleMetric(Map(), Double.NaN, 3L)))).metrics.head.value
    assertTrue(nan.asInstanceOf[Double].isNaN)
  }
}
