/*
 * Implements ServerApi as HTTP calls to the server's base URI through RestClient's request queue.
 * Methods with a body go through send, which serializes it to compact JSON. Every call ends in
 * request, which builds and queues the HttpRequest. Typed answers (pending jobs, a device id,
 * device info) are unmarshalled from the resulting response. The other methods return the
 * HttpResponse itself.
 */
package com.daldatix.collector.api.server

import akka.actor.ActorSystem
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.model._
import akka.stream.ActorMaterializer
import com.daldatix.apidata.ApiJsonProtocols._
import com.daldatix.apidata.collector.taskmanager.JobResult
import com.daldatix.apidata.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.apidata.collector.{ChangeMonitoringStatus, InterrogationReportCard}
import com.daldatix.apidata.device.ExtendedDeviceInfo
import com.daldatix.apidata.metrics.MetricMessage
import com.daldatix.utils.common.insight.InsightServerApi.InsightLog
import com.daldatix.utils.common.rest.client.RestClient
import spray.json._

import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration

/**
 * ServerApi over the server's REST API: one request per method, JSON bodies. Responses handed back
 * whole are read in full first, so their pooled connection is free again.
 */
class RestServerApi(serverHost: String, serverPort: Int, timeout: FiniteDuration, queueSize: Int)
                   (implicit val system: ActorSystem, val mat: ActorMaterializer)
  extends RestClient(serverHost, serverPort, timeout, system, mat, queueSize) with ServerApi[HttpResponse] with SprayJsonSupport {

  /**
   * The JSON writer comes from the implicit RootJsonWriter, for these call sites from
   * ApiJsonProtocols or spray's defaults.
   */
  private def send[T: RootJsonWriter](method: HttpMethod, path: String, body: T): Future[HttpResponse] =
    request(method, path, HttpEntity(ContentTypes.`application/json`, body.toJson.compactPrint))

  private def request(method: HttpMethod, path: String, entity: RequestEntity = HttpEntity.Empty,
                      ignored: Set[StatusCode] = Set.empty): Future[HttpResponse] =
    // The ignored statuses are passed on to queueRequest; getDevice uses this so a 404 reaches its
    // own match. toStrict fails the future if the entity is not fully read within the timeout.
    queueRequest(HttpRequest(method, Uri(s"$baseUri$path"), entity = entity), ignored).flatMap(_.toStrict(timeout))

  override def sayHello(collectorId: String, requestId: Int): Future[HttpResponse] =
    // The hello carries no body; the request id travels in the path.
    request(HttpMethods.POST, s"/collectors/$collectorId/hello/$requestId")

  override def getPendingJobs(collectorId: String): Future[GetJobsResponse] =
    unmarshalEntity[GetJobsResponse](request(HttpMethods.GET, s"/collectors/$collectorId/jobs"))

  override def sendJobResult(jobResult: JobResult): Future[HttpResponse] =
    send(HttpMethods.POST, "/jobs/results", jobResult)

  override def sendMetrics(collectorId: String, metricMessage: MetricMessage): Future[HttpResponse] =
    send(HttpMethods.POST, s"/collectors/$collectorId/metrics", metricMessage)

  override def sendReportCard(collectorId: String, reportCard: InterrogationReportCard): Future[HttpResponse] =
    send(HttpMethods.POST, s"/collectors/$collectorId/report-cards", reportCard)

  override def sendStatusChange(collectorId: String, statusChange: ChangeMonitoringStatus): Future[HttpResponse] =
    send(HttpMethods.POST, s"/collectors/$collectorId/status-changes", statusChange)

  /**
   * The server answers with the id of the device, the given one or a new one.
   */
  override def addDevice(name: String, ip: String, id: Option[String]): Future[String] = {
    val body = JsObject(Map("name" -> JsString(name), "ip" -> JsString(ip)) ++ id.map("id" -> JsString(_)))
    unmarshalEntity[String](send(HttpMethods.POST, "/devices", body))
  }

  /**
   * An unknown id (404) gives None; any other failure fails the future.
   */
  override def getDevice(id: String): Future[Option[ExtendedDeviceInfo]] =
    request(HttpMethods.GET, s"/devices/$id", ignored = Set(StatusCodes.NotFound)).flatMap {
      case HttpResponse(StatusCodes.NotFound, _, _, _) => Future.successful(None)
      // Any response other than a 404 is read as ExtendedDeviceInfo; an unmarshalling failure
      // fails the future.
      case response => unmarshalEntity[ExtendedDeviceInfo](Future.successful(response)).map(Some(_))
    }

  override def sendInsightLogs(insights: List[InsightLog]): Future[HttpResponse] =
    // The list is written as a single JSON array, so one call posts the whole batch.
    send(HttpMethods.POST, "/insights", insights)
}
