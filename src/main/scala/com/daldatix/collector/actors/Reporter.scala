package com.daldatix.collector.actors

import akka.actor.{ActorLogging, Cancellable, Props}
import akka.http.scaladsl.model.HttpResponse
import akka.stream.ActorMaterializer
import com.daldatix.apidata.collector.{ChangeMonitoringStatus, InterrogationReportCard}
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.apidata.metrics.{GlobalTags, Metric, MetricMessage}
import com.daldatix.collector.api.server.ServerApi
import com.daldatix.collector.commands.GlobalVariablesNames
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.collection.immutable
import scala.concurrent.duration.FiniteDuration

/**
 * An actor that sends data to the server according to given configurations
 * @param serverApi API to perform server related actions against
 * @param config Collector configuration
 */
class Reporter(collectorId:String,serverApi:ServerApi[HttpResponse],config: TypesafeConfiguration)(implicit
                                                                                  val metricMeasurer:MetricMeasurer)
  extends InstrumentedActor with ActorLogging {
  import Reporter._
  implicit val dispatcher = context.dispatcher
  implicit val materializer = ActorMaterializer()(context)
  // A threshold of metrics to send per request
  val thresholdForSend = config.getInt("collector.actors.reporter.metrics-threshold-for-send")
  // Time threshold to send a request even if thresholdForSend hasn't reached
  val timeThresholdForSend = config.getDuration("collector.actors.reporter.time-threshold-for-send")

  @throws[Exception](classOf[Exception])
  override def preStart(): Unit = {
    super.preStart()
    context.become(receive(Set[Metric](),createReportTask))
  }

  /**
   * The timer fires once, so every flush has to schedule a new one.
   */
  def createReportTask: Cancellable = context.system.scheduler.scheduleOnce(timeThresholdForSend,
    self, ReportMetrics)

  // Initial receive method, replaced when preStart is called.
  override def receive: Receive = Map.empty

  /**
   * The queue and timer live in the closure parameters rather than in fields, so every change goes
   * through become.
   */
  def receive(metricQueue: Set[Metric], reportTask: Cancellable): Receive = {
    // Interrogation report card, censor it and send it as it comes
    case reportCard: InterrogationReportCard =>
      // Clear tags we don't want to report.
      val reportCardToSend = censorReportCard(reportCard)
      // Send the report card
      val device = reportCardToSend.deviceInfo
      val eventualResponse = serverApi.sendReportCard(collectorId, reportCardToSend)

      // This callback runs off the actor thread and logs only successful responses.
      eventualResponse foreach (response =>
        if (device.tags.nonEmpty) {
          log.info(s"Reported new tags for device ${device.fullName}: tags: ${device.tags.mkString(", ")}, status: {}", response.status)
        } else {
          log.warning(s"Reported no tags found for device ${device.fullName}. status: {}", response.status)
        })

    // Metric was reported
    case ReportMetric(device, metrics, interval) =>
      //add interval tag for metrics from request
      val intervalTag = interval match {
        // toSeconds truncates, so an interval of 1500 ms gives a tag of "1".
        case Some(i) => Map(GlobalTags.TsStepTag -> s"${i.toSeconds}")
        case None => Map[String, String]()
      }

      //add the device ID for each metric
      val deviceIdTag = Map(GlobalTags.DeviceId -> device.deviceId)

      // Metrics are kept in a Set, so any that become equal after tagging, or that are already
      // queued, count only once.
      val updatedMetricSet: immutable.Set[Metric] = metrics.map { metric =>
          metric.withTags(deviceIdTag ++ intervalTag)
      }

      // Behaviour changes apply from the next message on, so a later become in this case replaces
      // this one.
      context.become(receive(metricQueue ++ updatedMetricSet, reportTask))
      // If we reached quota, send metrics
      if (metricQueue.size > thresholdForSend) {
        // This stops the pending timer so it cannot flush the new queue early; the flush below
        // schedules a fresh timer.
        reportTask.cancel()
        reportMetrics(metricQueue)
        context.become(receive(updatedMetricSet, createReportTask))
      }

    case ReportMetrics => // Request to report metrics
      reportMetrics(metricQueue)
      // The timer is rescheduled even when the queue was empty and nothing was sent.
      context.become(receive(Set[Metric](), createReportTask))

    case command: ChangeMonitoringStatus => // Request to report a change in device monitoring
      reportMonitoringStatusChange(command)

    case HttpResponse(_, _, _, _) => // Ignore
  }

  def reportMonitoringStatusChange(statusChange: ChangeMonitoringStatus): Unit = {
    val eventualResponse = serverApi.sendStatusChange(collectorId,statusChange)
    eventualResponse foreach { response =>
      log.info(s"Reported ${statusChange.action} monitoring on device ${statusChange.device.fullName} to server status: {}", response.status)
    }
  }

  def reportMetrics(metricQueue: Set[Metric]): Unit = {
    if (metricQueue.nonEmpty) {
      log.info(s"Collector $collectorId reporting ${metricQueue.size} metrics")
      val throughput = metricMeasurer.getMeter(name = s"com.daldatix.collector.metric_throughput")
      throughput.mark(metricQueue.size)
      val metricMessage = MetricMessage(metricQueue.toList)
      serverApi.sendMetrics(collectorId, metricMessage) foreach { response =>
        log.info(s"Reported new ${metricQueue.size} new metrics to server status: {}", response.status)
        log.debug(s"$metricMessage")
      }
    }
  }

  /**
     * Censor report card [[GlobalVariablesNames.AllTagsNames]]
     * @param reportCard report card to censor
     * @return censored report card
     */
  def censorReportCard(reportCard: InterrogationReportCard): InterrogationReportCard = {
    val fullTags = reportCard.deviceInfo.tags
    // Tag names that are absent from the device are ignored.
    val device = reportCard.deviceInfo.copy(
      tags = fullTags.--(GlobalVariablesNames.AllTagsNames)
    )
    reportCard.copy(
      deviceInfo = device
    )
  }
}

object Reporter {
  /****** AKKA ******/
  val name = "reporter"
  def props(collectorId:String,serverApi: ServerApi[HttpResponse],config: TypesafeConfiguration)(implicit metricMeasurer: MetricMeasurer):Props =
    Props(new Reporter(collectorId,serverApi,config))

  /****** Messages ******/

  case class ReportMetric(device: DeviceInfo, metrics: Set[Metric], interval: Option[FiniteDuration])

  case object ReportMetrics
}
