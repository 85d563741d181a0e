package com.daldatix.utils.common.rest.api

import akka.http.scaladsl.marshalling.ToResponseMarshallable
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.codahale.metrics.{Metric, MetricRegistry}
import com.codahale.metrics.health.HealthCheckRegistry
import com.daldatix.apidata.json.{HealthCheckJsonProtocol, HttpInstrumentationJsonProtocol}
import com.daldatix.utils.common.instrument.measures.{MeasurerStatistics, MetricMeasurer, MetricStatisticsGenerator}

/**
  * Specifies some api routing directives
  */
trait ServiceApiRoute {
  def route: Route
}

/**
  * Service API is unified gateway for service exposed rest api.
  * Beside knowing how to route to main business domain entities it also knows how to handle other related
  * responsibilities like healthcheck and instrumentation requests.
  * @param healthCheckApi route for healthcheck support requests
  * @param instrumentationApi route for instrumentation support requests
  * @param versionedApi all directives for routing to specific APIs
  */
case class ServiceApi(healthCheckApi: HealthCheckApi,
                      instrumentationApi: InstrumentationApi,
                      versionedApi: VersionedApi*) extends ServiceApiRoute {
  private val versionedRoutes = pathPrefix("api") {
    coalesce(versionedApi)
  }

  /**
    * All API support routes
    */
  private val supportRoutes = healthCheckApi.route ~
                              instrumentationApi.route

  private def coalesce(apiDirectives: Seq[ServiceApiRoute]) =
    // head throws on an empty sequence, so constructing ServiceApi with no VersionedApi fails
    // immediately.
    apiDirectives.tail.foldLeft(apiDirectives.head.route)(_ ~ _.route)

  /**
    * All service routes (versioned rest api and support routes), with request decoding and response encoding
    */
  override val route: Route =
    // Wraps everything, so support responses are encoded too and request bodies are decoded before
    // any route reads them.
    encodeResponse {
      decodeRequest {
        versionedRoutes ~
        supportRoutes
      }
    }

}

/**
  * Groups all business domain entities routes - rest api on versioned main business objects entities.
  * @param version used to group all endpoints of all apis under the same url prefix version.
  * @param apiRoutes all main business entities routes
  */
case class VersionedApi(version: String, apiRoutes: Seq[RestApi]) extends ServiceApiRoute {
  override val route: Route =
    // With version "v1" under ServiceApi, endpoints answer at /api/v1/....
    pathPrefix(version) {
      // At least one RestApi is required; an empty apiRoutes throws when this val is built.
      apiRoutes.tail.foldLeft(apiRoutes.head.routes)(_ ~ _.routes)
    }
}

/**
  * Service healthcheck route.
  * @param registry healthcheck registry which knows how to execute all service healthchecks.
  */
case class HealthCheckApi(registry: HealthCheckRegistry) extends ServiceApiRoute with HealthCheckJsonProtocol {
  override val route: Route =
    // No method directive, so any HTTP method runs the health checks.
    path("healthcheck") {
      complete(registry)
    }
}

/**
  * Instrumentation route enables manual inspection of service instrumentation information.
  * @param metricMeasurer service instrumentation instance
  */
case class InstrumentationApi(metricMeasurer: MetricMeasurer) extends ServiceApiRoute with HttpInstrumentationJsonProtocol {
  override val route: Route =
    path("instrument") {
      get {
        complete {
          metricMeasurer match {
            // Type arguments are erased, so this matches any MeasurerStatistics; @unchecked
            // silences the warning and assumes the Metric registry types agree.
            case statistics: MeasurerStatistics[MetricRegistry, Map[String, Metric]] @unchecked =>
              val statisticsData = statistics.collectStatistics(MetricStatisticsGenerator.generateRegistryStatistics)
              ToResponseMarshallable(statisticsData)
            case _ =>
              // Still completes successfully, with a plain text message instead of statistics.
              ToResponseMarshallable("Instrumentation statistics are not available.")
          }
        }
      }
    }
}
