package com.daldatix.collector.actors.utilization

import java.util.UUID

import akka.actor.{ActorLogging, ActorRef, Props}
import com.daldatix.apidata.collector.{DeviceInMonitoringSuspended, DeviceMonitoringResumed, HighResourceUtilization}
import com.daldatix.apidata.metrics.MetricMessage
import com.daldatix.collector.actors.utilization.ResourceUtilizationChecker.{Active, CheckUtilization, MonitoringState, ResumeMonitoring, Suspended, SuspendMonitoring}
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.concurrent.ExecutionContextExecutor
import scala.concurrent.duration._

/**
  * Checks resource utilization over the time window.
  * If resource utilization is more then specified threshold, will request for monitoring suspension.
  * If resource utilization is less then specified threshold, will request for monitoring resumption.
  *
  * @param deviceActor    [[akka.actor.ActorRef]] of the device actor
  * @param checkFrequency resource utilization check frequency
  * @param windowSize     calculation time window
  * @param thresholds     resource to threshold value map
  */
class ResourceUtilizationChecker(deviceActor: ActorRef, checkFrequency: FiniteDuration, val windowSize: FiniteDuration, val thresholds: Map[String, Double])
                                (implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor
  with UnhandledMessageListener
  with ResourceMetricsStore
  with ActorLogging {

  /**
   * Needed implicitly by scheduleOnce.
   */
  implicit val dispatcher: ExecutionContextExecutor = context.system.dispatcher

  override def preStart(): Unit = {
    super.preStart()
    setStateName("monitoring-active")

    // The first check waits one full window so that a whole window of metrics has been gathered
    // before any judgement is made.
    context.system.scheduler.scheduleOnce(windowSize, self, CheckUtilization)
  }

  override def receive: Receive = monitoring(Active)

  def monitoring(state: MonitoringState): Receive = {
    // received new metrics
    case MetricMessage(metrics) =>
      insertMetrics(metrics)

    // device monitoring was suspended
    case DeviceInMonitoringSuspended() =>
      changeState(monitoring(Suspended), "monitoring-suspended")

    // device monitoring was resumed
    case DeviceMonitoringResumed() =>
      changeState(monitoring(Active), "monitoring-active")

    // check time window for over utilized resources
    case CheckUtilization =>
      val overUtilized = checkUtilization()

      (state, overUtilized) match {
        // State changes only when the device actor confirms a suspend or resume, so this request
        // repeats on every check until that confirmation arrives.
        case (Active, utilization) if utilization.nonEmpty =>
          deviceActor ! SuspendMonitoring(utilization)

        case (Suspended, utilization) if utilization.isEmpty =>
          deviceActor ! ResumeMonitoring

        case (current, utilization) =>
          log.debug(s"Recourse utilization check result is State:= '$current', OverUtilization:=${utilization.nonEmpty}.")
      }

      // Each check schedules the next one, so only one check is pending at a time; dropping this
      // stops checking after the first run.
      context.system.scheduler.scheduleOnce(checkFrequency, self, CheckUtilization)
  }
}

object ResourceUtilizationChecker {

  // received when utilization check should be made
  case object CheckUtilization

  // sent to the device actor when resources are returned to normal utilization
  case object ResumeMonitoring

  // sent to the device actor when resources are over utilized
  case class SuspendMonitoring(reasons: Set[HighResourceUtilization])

  sealed trait MonitoringState

  case object Active extends MonitoringState

  case object Suspended extends MonitoringState

  def props(deviceActor: ActorRef, thresholds: Map[String, Double], windowSize: FiniteDuration, checkFrequency: FiniteDuration)
           (implicit metricMeasurer: MetricMeasurer): Props =
    // The constructor takes checkFrequency before windowSize, the reverse of this method; both are
    // FiniteDuration, so swapping them would still compile.
    Props(new ResourceUtilizationChecker(deviceActor, checkFrequency, windowSize, thresholds))

  /**
   * The random UUID keeps names distinct when a checker is created more than once for the same
   * device.
   */
  def name(deviceId: String) = s"resource-utilization-checker-$deviceId-${UUID.randomUUID()}"
}
