// Stand-in for the management server that the collector talks to: it serves, over HTTPS on
// 127.0.0.1, the endpoints that the collector's REST client (RestServerApi) calls, hands out the jobs
// that a user drops as JSON files in a folder (each file once; it is then renamed *.served) and
// prints every request it receives. It is no part of the product.
package com.daldatix.stubs.server

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.daldatix.apidata.ApiJsonProtocols._
import com.daldatix.apidata.collector.taskmanager.Job
import com.daldatix.apidata.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.apidata.device.{DeviceInfo, ExtendedDeviceInfo}
import com.daldatix.utils.common.rest.client.ConnectionContextBuilder
import spray.json._

import scala.concurrent.Future
import scala.util.control.NonFatal

/**
 * Each POST body is handed to `received` and answered with 200, and `GET jobs` reads the jobs
 * folder afresh under a lock on this object. Devices live only in a map made by each `route` call.
 * A device add takes the body's string fields `id` (a random UUID if absent), `name` (defaults to
 * the id) and `ip` (defaults to ""), and answers with the id. An unknown id gives 404.
 */
object ManagementServerStandIn {
  val KEYSTORE_PASSWORD = "<keystore-password>"

  /** Arguments: [port (8443)] [jobs folder (jobs)] */
  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("management-server-stand-in")
    val port = args.headOption.map(_.toInt).getOrElse(8443)
    val jobsDir = new File(args.lift(1).getOrElse("jobs"))
    jobsDir.mkdirs()
    start(port, jobsDir, (what, body) => println(s"<- $what: ${body.prettyPrint}"))
    println(s"Stand-in management server on https://127.0.0.1:$port/api/v1, jobs from ${jobsDir.getAbsolutePath}")
  }

  def start(port: Int, jobsDir: File, received: (String, JsValue) => Unit)(implicit system: ActorSystem): Future[Http.ServerBinding] =
    Http().newServerAt("127.0.0.1", port)
      .enableHttps(ConnectionContextBuilder.httpsContextFromResource(KEYSTORE_PASSWORD, "http/cert.p12"))
      .bind(route(jobsDir, received))

  def route(jobsDir: File, received: (String, JsValue) => Unit): Route = {
    val devices = new ConcurrentHashMap[String, DeviceInfo]()
    def json(what: String): Route = entity(as[JsValue]) { body => received(what, body); complete(StatusCodes.OK) }

    decodeRequest {
      pathPrefix("api" / "v1") {
        pathPrefix("collectors" / Segment) { collectorId =>
          path("hello" / IntNumber) { requestId =>
            post { received("hello", JsObject("collectorId" -> JsString(collectorId), "requestId" -> JsNumber(requestId))); complete(StatusCodes.OK) }
          } ~
          path("jobs") { get { complete(GetJobsResponse(pendingJobs(jobsDir))) } } ~
          path("metrics") { post { json("metrics") } } ~
          path("report-cards") { post { json("report card") } } ~
          path("status-changes") { post { json("status change") } }
        } ~
        path("jobs" / "results") { post { json("job result") } } ~
        path("insights") { post { json("insight logs") } } ~
        path("devices") {
          post {
            entity(as[JsValue]) { body =>
              received("device add", body)
              val field = body.asJsObject.fields.collect { case (name, JsString(value)) => name -> value }
              val id = field.getOrElse("id", UUID.randomUUID().toString)
              devices.put(id, DeviceInfo(id, field.getOrElse("name", id), field.getOrElse("ip", ""), Map()))
              complete(id)
            }
          }
        } ~
        path("devices" / Segment) { id =>
          get {
            received("device get", JsString(id))
            Option(devices.get(id)).map(device => complete(ExtendedDeviceInfo(device, None))).getOrElse(complete(StatusCodes.NotFound))
          }
        }
      }
    }
  }

  /** Each *.json file of the folder once, oldest name first; a file that is no job is renamed *.invalid. */
  private def pendingJobs(jobsDir: File): List[Job] = synchronized {
    Option(jobsDir.listFiles()).toList.flatten.filter(_.getName.endsWith(".json")).sortBy(_.getName).flatMap { file =>
      try {
        val job = new String(Files.readAllBytes(file.toPath), UTF_8).parseJson.convertTo[Job]
        file.renameTo(new File(file.getPath + ".served"))
        println(s"-> job ${file.getName}")
        Some(job)
      } catch {
        case NonFatal(e) =>
          println(s"!! ${file.getName} is no job: $e")
          file.renameTo(new File(file.getPath + ".invalid"))
          None
      }
    }
  }
}
