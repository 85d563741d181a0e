package com.daldatix.apidata.collector

import com.daldatix.apidata.collector.InterrogationReportCard.InterrogationReportCardResult
import com.daldatix.apidata.device.DeviceInfo

/**
 * What an interrogation of a device found: the device with its tags, and the outcome of each
 * interrogation command.
 */
case class InterrogationReportCard(deviceInfo: DeviceInfo,
                                   anyConnectionEstablished: Boolean,
                                   result: Seq[InterrogationReportCardResult])

object InterrogationReportCard {

  sealed trait InterrogationReportCardResult

  case class InterrogationReportCardSuccess(commandName: String, tags: Map[String, String]) extends InterrogationReportCardResult

  case class InterrogationReportCardFailure(commandName: String, reason: String) extends InterrogationReportCardResult
}
