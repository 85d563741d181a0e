/*
 * Turns each HandleMonitoringCommandError into a warning log and a metric sent to the reporter for
 * the failing device, so command failures become a countable per-device series. The failure-type
 * tag holds the simple class name of the failure, so CommandTimeout and GenericFailure, for
 * example, land in separate series.
 */
package com.daldatix.collector.actors

import akka.actor.{ActorRef, Props}
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.apidata.metrics.{DoubleMetric, Metric}
import com.daldatix.collector.CollectorFailure
import com.daldatix.collector.actors.Reporter.ReportMetric
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

/**
 * Handles the failures of monitoring commands: each is logged and reported through the reporter
 * as a metric of the device, named [[CollectorErrorHandler.FailureMetricName]] and tagged with the
 * kind of failure.
 */
class CollectorErrorHandler(reporter: ActorRef)(implicit val metricMeasurer: MetricMeasurer)
  extends InstrumentedActor with UnhandledMessageListener {
  import CollectorErrorHandler._

  override def receive: Receive = {
    case HandleMonitoringCommandError(device, cause) =>
      // information appends the cause chain, so the log shows why the command failed and not only
      // which command.
      log.warning(s"Monitoring command failed on device ${device.fullName}: ${cause.information}")
      // Value 1 at the current time, e.g. tags name -> collector.monitoring-command-failure and
      // failure-type -> CommandTimeout.
      val metric = DoubleMetric(Map(
        Metric.MetricNameTag -> FailureMetricName,
        FailureTypeTag -> cause.getClass.getSimpleName), 1, System.currentTimeMillis())
      reporter ! ReportMetric(device, Set(metric), None)
  }
}

object CollectorErrorHandler {
  val name = "collector-error-handler"

  val FailureMetricName = "collector.monitoring-command-failure"
  val FailureTypeTag = "failure-type"

  def props(reporter: ActorRef)(implicit metricMeasurer: MetricMeasurer): Props = Props(new CollectorErrorHandler(reporter))

  case class HandleMonitoringCommandError(device: DeviceInfo, cause: CollectorFailure)
}
