package com.daldatix.apidata.collector

import com.daldatix.apidata.device.DeviceInfo

/**
 * A change in how a device is monitored, reported to the server.
 * @param action what happened to the monitoring ("suspended" or "resumed")
 */
sealed abstract class ChangeMonitoringStatus(val action: String) {
  def device: DeviceInfo
}

/**
 * A resource of a device whose use went over its threshold.
 */
case class HighResourceUtilization(resourceName: String, value: Double, threshold: Double)

/**
 * Monitoring of the device was cut down to its resource commands because of the given reasons.
 * Matched without fields: `case DeviceInMonitoringSuspended() =>`.
 */
class DeviceInMonitoringSuspended(val device: DeviceInfo, val reasons: Set[HighResourceUtilization])
  extends ChangeMonitoringStatus(DeviceInMonitoringSuspended.Action)

object DeviceInMonitoringSuspended {
  val Action = "suspended"

  def apply(device: DeviceInfo, reasons: Set[HighResourceUtilization]): DeviceInMonitoringSuspended =
    new DeviceInMonitoringSuspended(device, reasons)

  def unapply(status: DeviceInMonitoringSuspended): Boolean = true
}

/**
 * Full monitoring of the device runs again. Matched without fields: `case DeviceMonitoringResumed() =>`.
 */
class DeviceMonitoringResumed(val device: DeviceInfo) extends ChangeMonitoringStatus(DeviceMonitoringResumed.Action)

object DeviceMonitoringResumed {
  val Action = "resumed"

  def apply(device: DeviceInfo): DeviceMonitoringResumed = new DeviceMonitoringResumed(device)

  def unapply(status: DeviceMonitoringResumed): Boolean = true
}
