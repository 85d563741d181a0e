/*
 * Builds the collector's actor tree under one root and wires the pieces together. The connectors
 * factory, encrypted command recorder and device props factory are made once per root instance and
 * shared by the actors that need them. Children are created in dependency order, since each one
 * receives references to those built before it. The root watches the devices container, the device
 * registry and the job-manager supervisor, and stops itself when any of them terminates.
 */
package com.daldatix.collector.actors

import akka.actor.SupervisorStrategy.Restart
import akka.actor.{ OneForOneStrategy, _ }
import akka.http.scaladsl.model.HttpResponse
import akka.pattern.{ Backoff, BackoffSupervisor }
import akka.stream.ActorMaterializer
import com.daldatix.collector.CollectionProperties
import com.daldatix.collector.actors.credentials.CredentialsManager
import com.daldatix.collector.actors.helper.JobExecutor
import com.daldatix.collector.actors.interrogation.InterrogationTester
import com.daldatix.collector.api.server.ServerApi
import com.daldatix.collector.commands.connectors.ConnectorsFactory
import com.daldatix.collector.device.CollectorDeviceStore
import com.daldatix.collector.knowledge.KnowledgeBase
import com.daldatix.collector.recording.EncryptedSiftCommandRecorder
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging
import org.slf4j.LoggerFactory

import scala.concurrent.duration._
import scala.language.postfixOps

class CollectorRoot(
    collectorId: String,
    serverApi: ServerApi[HttpResponse],
    knowledgeBase: KnowledgeBase,
    collectionProperties: CollectionProperties,
    configuration: TypesafeConfiguration,
    val materializer: ActorMaterializer)(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with StrictLogging {

  val reporter = context.actorOf(
    Reporter.props(collectorId, serverApi, configuration),
    "metrics-reporter")

  val errorHandler = context.actorOf(CollectorErrorHandler.props(reporter), CollectorErrorHandler.name)

  val deviceStore = context.actorOf(CollectorDeviceStore.props, "devices-store")

  /**
   * Made through the builder with this actor's context, so it is created as a child of the root
   * like the others.
   */
  val credentialsManager = CredentialsManager.builder(metricMeasurer).build(context, Some("credentials-manager"))

  val connectorsFactory = new ConnectorsFactory(collectionProperties, configuration, materializer)

  val commandsRecorder = new EncryptedSiftCommandRecorder(LoggerFactory.getLogger("commands_recording"))

  val actorFactory = new DeviceActorPropsFactory(knowledgeBase, connectorsFactory, credentialsManager, Some(commandsRecorder), configuration)

  val devicesContainer = context.actorOf(DevicesContainer.props(actorFactory), DevicesContainer.name)
  // Watching makes termination of this child arrive as a Terminated message, which receive turns
  // into stopping the root.
  context.watch(devicesContainer)

  val deviceRegistryActor = context.actorOf(DeviceRegistryActor.props(deviceStore, credentialsManager, reporter, errorHandler, devicesContainer), DeviceRegistryActor.name)
  context.watch(deviceRegistryActor)

  val interrogationTester = context.actorOf(InterrogationTester.props(knowledgeBase, credentialsManager, connectorsFactory), "interrogation-tester")

  val jobExecutor = new JobExecutor(deviceRegistryActor, interrogationTester)

  /**
   * None when the key is absent from the configuration; the Option is passed unchanged to the job
   * manager.
   */
  val allowedFailedHeartbeatRequestsCount = configuration.getOptional[Int]("collector.heartbeat.retries-count")

  /**
   * The job manager is restarted only after a failure, with delays that double from 5 seconds up
   * to a 1 minute cap and up to 20% random extra, e.g. 5s, 10s, 20s, 40s, then 60s.
   */
  val jobManager = BackoffSupervisor.props(
    Backoff.onFailure(
      JobManager.props(collectorId, serverApi, jobExecutor, allowedFailedHeartbeatRequestsCount),
      childName = "job-manager",
      minBackoff = 5 seconds,
      maxBackoff = 1 minute,
      randomFactor = 0.2).withSupervisorStrategy(
      OneForOneStrategy()({
        case _ =>
          // The backoff supervisor turns a restart into a stop and a start after the delay; a
          // stop would end the supervisor itself, and with it this root.
          Restart
      })))

  val jobManagerSupervisor = context.actorOf(jobManager, "job-manager-supervisor")
  context.watch(jobManagerSupervisor)

  /**
   * Only Terminated is handled here; any other message reaching the root goes unhandled.
   */
  override def receive: Receive = {
    case Terminated(actor) =>
      logger.info(s"Actor $actor was terminated! restarting collector root")
      // Stopping the root also stops every child it created.
      context.stop(self)
  }
}

object CollectorRoot {
  val NAME = "collector-root"

  def props(
    collectorId: String,
    serverApi: ServerApi[HttpResponse],
    knowledgeBase: KnowledgeBase,
    collectionProperties: CollectionProperties,
    configuration: TypesafeConfiguration,
    materializer: ActorMaterializer)(implicit metricMeasurer: MetricMeasurer) =
    // The constructor runs for each new instance, so each instance builds a fresh child tree; the
    // implicit metricMeasurer is taken from the caller's scope.
    Props(new CollectorRoot(collectorId, serverApi, knowledgeBase, collectionProperties, configuration, materializer))
}
