package com.daldatix.apidata.device

/**
 * A device the collector works on.
 * @param parameters device settings keyed by parameter name (ports, timeouts, thresholds...)
 * @param tags what interrogation found out about the device, plus tags given from outside
 */
case class DeviceInfo(deviceId: String,
                      name: String,
                      ipAddress: String,
                      parameters: Map[String, DeviceParameter[_]],
                      tags: Map[String, String] = Map()) {

  def fullName: String = s"$name ($ipAddress, id: $deviceId)"
}

/**
 * A device as the server knows it, with the collector it is assigned to.
 */
case class ExtendedDeviceInfo(deviceInfo: DeviceInfo, collectorId: Option[String])
