/*
 * Declares the calls a collector makes to the server, each returning a Future. Calls that send
 * data give back the caller-chosen type A. The calls for pending jobs, adding a device and getting
 * a device return concrete types instead. Because it extends InsightServerApi, an implementation
 * must also handle sending insight logs.
 */
package com.daldatix.collector.api.server

import com.daldatix.apidata.collector.taskmanager.JobResult
import com.daldatix.apidata.collector.taskmanager.ServerResponses.GetJobsResponse
import com.daldatix.apidata.collector.{ChangeMonitoringStatus, InterrogationReportCard}
import com.daldatix.apidata.device.ExtendedDeviceInfo
import com.daldatix.apidata.metrics.MetricMessage
import com.daldatix.utils.common.insight.InsightServerApi

import scala.concurrent.Future

trait ServerApi[A] extends InsightServerApi[A] {
  def sayHello(collectorId: String, requestId: Int): Future[A]

  def getPendingJobs(collectorId: String): Future[GetJobsResponse]

  def sendJobResult(jobResult: JobResult): Future[A]

  def sendMetrics(collectorId: String, metricMessage: MetricMessage): Future[A]

  def sendReportCard(collectorId: String, reportCard: InterrogationReportCard): Future[A]

  def sendStatusChange(collectorId: String, statusChange: ChangeMonitoringStatus): Future[A]

  def addDevice(name: String, ip: String, id: Option[String]): Future[String]

  def getDevice(id: String): Future[Option[ExtendedDeviceInfo]]

  /**
   * Unlike the other calls, close returns no Future, so it completes synchronously and returns
   * Unit.
   */
  def close()
}
