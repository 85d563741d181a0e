package com.daldatix.apidata.collector.taskmanager

import com.daldatix.apidata.collector.clients.CredentialSet
import com.daldatix.apidata.device.DeviceInfo

import scala.concurrent.duration.FiniteDuration

/**
 * One thing a job asks the collector to do. Tasks the collector makes for itself have an empty
 * taskId and a zero timestamp.
 */
sealed trait Task {
  def taskId: String

  /** When the server created the task, in epoch milliseconds; for credential tasks also the revision. */
  def timestamp: Long

  /** The kind of the task: its class name, also its type in JSON. */
  def name: String = getClass.getSimpleName
}

/**
 * A task that runs outside the device registry and answers with its own [[TaskResult]].
 */
sealed trait OnDemandTask extends Task

// AddDeviceTask, RemoveDeviceTask and StopMonitoringTask are matched by their device alone
// (`case AddDeviceTask(device) =>`), so they are plain classes with their own extractor.

class AddDeviceTask(val device: DeviceInfo, val taskId: String, val timestamp: Long) extends Task

object AddDeviceTask {
  def apply(device: DeviceInfo, taskId: String, timestamp: Long) = new AddDeviceTask(device, taskId, timestamp)
  def unapply(task: AddDeviceTask): Option[DeviceInfo] = Some(task.device)
}

class RemoveDeviceTask(val device: DeviceInfo, val taskId: String, val timestamp: Long) extends Task

object RemoveDeviceTask {
  def apply(device: DeviceInfo, taskId: String, timestamp: Long) = new RemoveDeviceTask(device, taskId, timestamp)
  def unapply(task: RemoveDeviceTask): Option[DeviceInfo] = Some(task.device)
}

class StopMonitoringTask(val deviceInfo: DeviceInfo, val taskId: String, val timestamp: Long) extends Task

object StopMonitoringTask {
  def apply(deviceInfo: DeviceInfo, taskId: String = "", timestamp: Long = 0L) = new StopMonitoringTask(deviceInfo, taskId, timestamp)
  def unapply(task: StopMonitoringTask): Option[DeviceInfo] = Some(task.deviceInfo)
}

case class StartMonitoringTask(deviceInfo: DeviceInfo, taskId: String = "", timestamp: Long = 0L) extends Task

/**
 * @param duration how long to suspend; None until told otherwise
 */
case class SuspendMonitoringTask(deviceInfo: DeviceInfo, duration: Option[FiniteDuration], taskId: String = "", timestamp: Long = 0L) extends Task

/**
 * Replaces all credential sets; the timestamp is the new revision.
 */
case class PlaceCredentialSetsTask(credentialsData: Seq[CredentialSet], taskId: String, timestamp: Long) extends Task

case class UpdateCredentialSetTask(credentialsData: CredentialSet, taskId: String, timestamp: Long) extends Task

case class RemoveCredentialSetTask(credentialsId: Long, taskId: String, timestamp: Long) extends Task

/**
 * Interrogates an address with the credentials the collector has for it, without adding a device.
 */
case class TestInterrogationTask(ipAddress: String, taskId: String, timestamp: Long) extends OnDemandTask
