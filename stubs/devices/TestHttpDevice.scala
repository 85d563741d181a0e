// Stand-in for an HTTPS network device, for tests and manual runs; it is no part of the product.
package com.daldatix.stubs.devices

import java.lang.management.ManagementFactory

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ContentTypes, HttpEntity}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.directives.Credentials
import akka.http.scaladsl.server.{Directive0, Route}
import com.daldatix.stubs.server.ManagementServerStandIn
import com.daldatix.utils.common.rest.client.ConnectionContextBuilder
import spray.json._

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * A device that answers over HTTPS on 127.0.0.1, for tests and manual runs. "/" is open (the connector probes it);
 * /api/system (vendor, os.name) and /api/memory (the used bytes of this JVM's memory pools) need basic
 * authentication or the query parameter api_key.
 */
object TestHttpDevice {
  val User = "admin"
  val Password = "secret"
  val ApiKey = "device-key"

  def start(port: Int)(implicit system: ActorSystem): Http.ServerBinding =
    Await.result(Http().newServerAt("127.0.0.1", port)
      .enableHttps(ConnectionContextBuilder.httpsContextFromResource(ManagementServerStandIn.KEYSTORE_PASSWORD, "http/cert.p12"))
      .bind(route), 10.seconds)

  private def authorized: Directive0 = parameter("api_key".optional).flatMap {
    case Some(ApiKey) => pass
    case _ => authenticateBasic[String]("device", {
      case p @ Credentials.Provided(User) if p.verify(Password) => Some(User)
      case _ => None
    }).flatMap(_ => pass)
  }

  private def json(value: JsValue) = HttpEntity(ContentTypes.`application/json`, value.compactPrint)

  val route: Route =
    pathSingleSlash(complete("ok")) ~
      pathPrefix("api")(authorized {
        path("system")(complete(json(JsObject("vendor" -> JsString(sys.props("java.vendor")),
          "os" -> JsObject("name" -> JsString(sys.props("os.name"))))))) ~
          path("memory")(complete(json(JsObject("pools" -> JsArray(ManagementFactory.getMemoryPoolMXBeans.asScala.toVector
            .map(pool => JsObject("name" -> JsString(pool.getName), "used" -> JsNumber(pool.getUsage.getUsed))))))))
      })

  /**
   * Arguments: [port]; runs until killed.
   */
  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("http-device")
    val binding = start(args.headOption.fold(0)(_.toInt))
    println(s"HTTPS device on 127.0.0.1:${binding.localAddress.getPort} (user $User, password $Password, api key $ApiKey)")
  }
}
