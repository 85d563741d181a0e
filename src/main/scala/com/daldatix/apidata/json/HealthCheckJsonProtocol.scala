package com.daldatix.apidata.json

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.marshalling.{Marshaller, ToResponseMarshaller}
import akka.http.scaladsl.model.{StatusCode, StatusCodes}
import com.codahale.metrics.health.{HealthCheck, HealthCheckRegistry}
import spray.json._

import scala.collection.JavaConverters._

/**
 * Answers a health check registry by running all its checks: a JSON object keyed by check name,
 * with status 200 when every check is healthy and 500 otherwise.
 */
trait HealthCheckJsonProtocol extends SprayJsonSupport with DefaultJsonProtocol {

  implicit object HealthCheckResultWriter extends RootJsonWriter[HealthCheck.Result] {
    override def write(result: HealthCheck.Result): JsValue = JsObject(
      Map("healthy" -> JsBoolean(result.isHealthy)) ++
        Option(result.getMessage).map("message" -> JsString(_)) ++
        Option(result.getError).map(e => "error" -> JsString(e.toString)))
  }

  implicit val healthCheckRegistryMarshaller: ToResponseMarshaller[HealthCheckRegistry] =
    Marshaller.fromStatusCodeAndValue[StatusCode, JsValue].compose { registry: HealthCheckRegistry =>
      val results = registry.runHealthChecks().asScala.toMap
      val status = if (results.values.forall(_.isHealthy)) StatusCodes.OK else StatusCodes.InternalServerError
      (status, JsObject(results.mapValues(HealthCheckResultWriter.write)))
    }
}
