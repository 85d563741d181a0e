/*
 * Keeps one child actor, built from the given props, alive. The child is created and watched at
 * construction. When its Terminated notice arrives, a TryStartCollector message is scheduled to
 * self ten seconds later, which creates and watches a fresh child under the same name.
 */
package com.daldatix.collector.actors

import akka.actor._
import akka.stream.ActorMaterializer
import com.daldatix.collector.actors.CollectorWatcher.TryStartCollector
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

class CollectorWatcher(collectorRootProps: Props)(implicit val materializer: ActorMaterializer, val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener with ActorLogging {
  /**
   * The dispatcher is the implicit execution context that scheduleOnce below needs to run its
   * timer.
   */
  implicit val ex: ExecutionContext = context.dispatcher

  /**
   * Holds the current child and is replaced on every restart.
   */
  var collectorRootSupervisor = context.watch(context.actorOf(collectorRootProps, "collector-root"))

  override def receive: Receive = {
    case TryStartCollector =>
      log.info("Trying to start collector.")
      // The name can be reused because the earlier child has already been reported terminated.
      collectorRootSupervisor = context.watch(context.actorOf(collectorRootProps, "collector-root"))

    case Terminated(unwatched) =>
      log.info(s"CollectorRoot $unwatched was terminated! restarting..")
      // retry after a delay; the retry message is sent back to this actor
      context.system.scheduler.scheduleOnce(10.seconds, self, TryStartCollector)
  }
}

object CollectorWatcher {
  def props(collectorRootProps: Props)(implicit materializer: ActorMaterializer, metricMeasurer: MetricMeasurer) = Props(new CollectorWatcher(collectorRootProps))

  case object TryStartCollector
}
