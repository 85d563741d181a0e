package com.daldatix.collector.actors.messages

import com.daldatix.apidata.collector.InterrogationReportCard
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.{CommandFailure, DeviceInterrogationFailure}
import com.daldatix.collector.commands.CollectorCommand
import com.daldatix.collector.commands.execution.CommandExecutionResult

/**
 * A message about one device; the devices container forwards it to that device's actor.
 */
trait CollectionCommandMessage {
  def device: DeviceInfo
}

/**
 * Asks a device actor to interrogate its device; special tags (such as an API key) are added to
 * the device's initial tags.
 */
case class InterrogateDevice(device: DeviceInfo, specialTags: Map[String, String]) extends CollectionCommandMessage

/**
 * Asks an interrogated device actor to start running the monitoring commands matching its tags.
 */
case class RunMonitoringJobs(device: DeviceInfo) extends CollectionCommandMessage

/**
 * The outcome of running one command against a device.
 */
sealed trait CollectionCommandResultMessage extends CollectionCommandMessage {
  def command: CollectorCommand
}

case class CollectionCommandSuccess(device: DeviceInfo, command: CollectorCommand, commandResult: CommandExecutionResult) extends CollectionCommandResultMessage

case class CollectionCommandFailure(device: DeviceInfo, command: CollectorCommand, failure: CommandFailure) extends CollectionCommandResultMessage

/**
 * Sent by a device actor when its device was interrogated, with the report card to send.
 */
case class InterrogationSuccess(reportCard: InterrogationReportCard)

case class InterrogationFailure(reportCard: InterrogationReportCard, failure: DeviceInterrogationFailure)
