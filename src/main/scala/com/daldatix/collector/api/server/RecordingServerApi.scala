/*
 * Wraps another ServerApi so that metric messages and interrogation report cards are also recorded
 * before being sent. Each one is written as compact JSON, encrypted with the cipher and logged to
 * its own logger, and then the same call is forwarded to the delegate. Every other call passes
 * straight to the delegate. The delegate's Future is returned unchanged. Recording runs on the
 * calling thread and finishes before the delegate call is made.
 */
package com.daldatix.collector.api.server

import com.daldatix.apidata.ApiJsonProtocols._
import com.daldatix.apidata.collector.taskmanager.JobResult
import com.daldatix.apidata.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.apidata.collector.{ChangeMonitoringStatus, InterrogationReportCard}
import com.daldatix.apidata.device.ExtendedDeviceInfo
import com.daldatix.apidata.metrics.MetricMessage
import com.daldatix.utils.common.crypto.DaldatixCipher
import com.daldatix.utils.common.insight.InsightServerApi.InsightLog
import org.slf4j.Logger
import spray.json._

import scala.concurrent.Future
import scala.util.{Failure, Success}

class RecordingServerApi[A](delegate: ServerApi[A], cipher: DaldatixCipher, metricsRecordingLogger: Logger, interrogationRecordingLogger: Logger) extends ServerApi[A] {
  // Writes the event encrypted; the event is only built when the logger is enabled for info
  private def record(recordingLogger: Logger)(event: => String) {
    if (recordingLogger.isInfoEnabled()) {
      // If encryption fails, only an error is logged to the same recording logger. The failure is
      // not passed back to the caller, and the send to the delegate still goes ahead.
      cipher.encrypt(event) match {
        case Success(encrypted) => recordingLogger.info(encrypted)
        case Failure(exception) => recordingLogger.error("Encryption failed", exception)
      }
    }
  }

  override def sayHello(collectorId: String, requestId: Int): Future[A] = delegate.sayHello(collectorId, requestId)

  override def getPendingJobs(collectorId: String): Future[GetJobsResponse] = delegate.getPendingJobs(collectorId)

  override def sendJobResult(jobResult: JobResult): Future[A] = delegate.sendJobResult(jobResult)

  override def sendMetrics(collectorId: String, metricMessage: MetricMessage): Future[A] = {
    // Recording happens before forwarding, so a metric is recorded even when the delegate's send
    // later fails.
    record(metricsRecordingLogger) {
      MetricMessageFormat.write(metricMessage).compactPrint
    }

    delegate.sendMetrics(collectorId, metricMessage)
  }

  override def sendReportCard(collectorId: String, reportCard: InterrogationReportCard): Future[A] = {
    // Report cards go to the interrogation logger, kept apart from the metrics recording.
    record(interrogationRecordingLogger) {
      ReportCardFormat.write(reportCard).compactPrint
    }

    delegate.sendReportCard(collectorId, reportCard)
  }

  override def sendStatusChange(collectorId: String, statusChange: ChangeMonitoringStatus): Future[A] = delegate.sendStatusChange(collectorId, statusChange)

  override def addDevice(name: String, ip: String, id: Option[String]): Future[String] = delegate.addDevice(name, ip, id)

  override def getDevice(id: String): Future[Option[ExtendedDeviceInfo]] = delegate.getDevice(id)

  /**
   * Insight logs come from InsightServerApi and are forwarded without being recorded.
   */
  override def sendInsightLogs(insights: List[InsightLog]): Future[A] = delegate.sendInsightLogs(insights)

  /**
   * Only the delegate is closed; the cipher and the loggers are left alone.
   */
  override def close() = delegate.close()
}
