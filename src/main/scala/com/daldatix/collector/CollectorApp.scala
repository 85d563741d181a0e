/*
 * Boots the collector service. It builds the configuration, an actor system and one shared metric
 * measurer, then a REST client to the server wrapped in a RecordingServerApi, and a knowledge base
 * loaded from a main and an override path. These go into the CollectorRoot props, which are handed
 * to a CollectorWatcher actor. A scheduler task ships drained insight logs to the server. Last
 * comes the service's own HTTP server with health-check, instrumentation and version routes. The
 * health check reports unhealthy while the knowledge base is not ready.
 */
package com.daldatix.collector

import akka.actor.ActorSystem
import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.server.Route
import akka.stream.ActorMaterializer
import com.codahale.metrics.health.{HealthCheck, HealthCheckRegistry}
import com.daldatix.collector.actors.{CollectorRoot, CollectorWatcher}
import com.daldatix.collector.api.server.{RecordingServerApi, RestServerApi, ServerApi}
import com.daldatix.collector.env.CollectorConfiguration
import com.daldatix.collector.knowledge.{KnowledgeBase, KnowledgeBaseConfiguration, KnowledgeBaseFactory}
import com.daldatix.utils.common.boot.Environment
import com.daldatix.utils.common.crypto.RootDaldatixCipher
import com.daldatix.utils.common.crypto.v1.DaldatixCipherV1
import com.daldatix.utils.common.insight.InsightsLogger
import com.daldatix.utils.common.instrument.MetricMeasurementSubscriber
import com.daldatix.utils.common.instrument.measures.{MetricMeasurer, RegistryMetricMeasurer}
import com.daldatix.utils.common.rest.api._
import com.daldatix.utils.common.rest.server.{HttpServer, HttpServerConfig}
import com.typesafe.scalalogging.StrictLogging
import org.slf4j.LoggerFactory

/**
 * The collector service: reads application.conf, says hello to the server and runs its jobs, and
 * serves its own API (health check, version, instrumentation) over HTTPS.
 */
object CollectorApp extends StrictLogging {

  def main(args: Array[String]): Unit = start(Environment())

  /** Starts the whole service; it stops with the returned actor system. */
  def start(env: Environment): ActorSystem = {
    val configuration = CollectorConfiguration(env)
    val collectorId = configuration.serviceId
    logger.info(s"Starting collector $collectorId")

    implicit val system: ActorSystem = ActorSystem("collector", env.config.config)
    // The implicit system and materializer are picked up by RestServerApi's implicit parameters;
    // the materializer is also passed explicitly to CollectorRoot.
    implicit val materializer: ActorMaterializer = ActorMaterializer()
    val registryMeasurer = new RegistryMetricMeasurer()
    // The measurer is subscribed and initialized before it becomes implicit, so the knowledge
    // base, the instrumentation API and the version route below all report into this one registry.
    MetricMeasurementSubscriber.subscribe(registryMeasurer)
    registryMeasurer.initialize(_ => ())
    implicit val metricMeasurer: MetricMeasurer = registryMeasurer

    val restApi = new RestServerApi(configuration.serverAddress, configuration.serverPort,
      configuration.serverConnectionTimeout, env.config.getInt("daldatix.rest-server.queue-size"))
    val serverApi: ServerApi[HttpResponse] = new RecordingServerApi(restApi, RootDaldatixCipher(DaldatixCipherV1.default),
      LoggerFactory.getLogger("metrics_recording"), LoggerFactory.getLogger("interrogation_recording"))

    val kbConfiguration = KnowledgeBaseConfiguration(env, configuration)
    val knowledgeBase = new KnowledgeBaseFactory().create(kbConfiguration.mainPath, kbConfiguration.overridePath, system, metricMeasurer)
    // Entities are loaded before the actor tree is created and before the HTTP server exposes the
    // knowledge-base health check.
    knowledgeBase.reloadKbEntities()
    val collectionProperties = CollectionProperties.build(kbConfiguration.mainPath, kbConfiguration.overridePath)

    // The watcher receives the root's props rather than a running root actor; the name
    // "collector-watcher" must be unique within this actor system.
    system.actorOf(CollectorWatcher.props(CollectorRoot.props(
      collectorId, serverApi, knowledgeBase, collectionProperties, env.config, materializer)), "collector-watcher")

    // Insights written by the collector go to the server in batches.
    import system.dispatcher
    val insightsInterval = env.config.getDuration("collector.insights.send-interval")
    // The first run comes one interval after start, and each later run starts one interval after
    // the previous one ends; with a 30 s setting, the first batch goes out about 30 s after boot.
    system.scheduler.scheduleWithFixedDelay(insightsInterval, insightsInterval) { () =>
      val insights = InsightsLogger.drain()
      // Empty drains send nothing, so idle periods make no request; the returned future is not
      // waited on.
      if (insights.nonEmpty) serverApi.sendInsightLogs(insights)
    }

    // Started last, once the actor system and the knowledge base it reports on exist.
    new HttpServer(HttpServerConfig.fromConfig(env.config), serviceApi(knowledgeBase).route).start()
    system
  }

  private def serviceApi(knowledgeBase: KnowledgeBase)(implicit metricMeasurer: MetricMeasurer): ServiceApi = {
    val healthChecks = new HealthCheckRegistry()
    healthChecks.register("knowledge-base", new HealthCheck {
      override def check(): HealthCheck.Result =
        if (knowledgeBase.ready()) HealthCheck.Result.healthy() else HealthCheck.Result.unhealthy("No knowledge loaded")
    })
    ServiceApi(HealthCheckApi(healthChecks), InstrumentationApi(metricMeasurer), VersionedApi("v1", Seq(new VersionApi)))
  }

  /** GET /api/v1/version: the version of the collector's build. */
  private class VersionApi(implicit val metricMeasurer: MetricMeasurer) extends RestApi {
    /**
     * getImplementationVersion gives null when the package manifest has no version, for example
     * when running from unpacked classes; that case shows "unknown".
     */
    private val version = Option(getClass.getPackage.getImplementationVersion).getOrElse("unknown")

    override def routes: Route = path("version") {
      get {
        complete(version)
      }
    }
  }
}
