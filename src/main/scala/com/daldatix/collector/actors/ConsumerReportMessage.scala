package com.daldatix.collector.actors

import com.daldatix.apidata.device.DeviceInfo

/**
 * The answer of the device registry to a task; the job executor turns it into the task's result.
 */
sealed trait ConsumerReportMessage

case class DeviceAdded(device: DeviceInfo) extends ConsumerReportMessage

case class DeviceAddingFailed(deviceId: String, reason: Option[Throwable]) extends ConsumerReportMessage

case class DeviceRemoved(deviceId: String) extends ConsumerReportMessage

case class DeviceRemovingFailed(deviceId: String, reason: Option[Throwable]) extends ConsumerReportMessage

case class CredentialsSetsUpdated(credentialsRevision: Long) extends ConsumerReportMessage

case class CredentialsSetsRemoved(credentialsRevision: Long) extends ConsumerReportMessage

/**
 * The task's revision was not newer than the stored one.
 */
case class CredentialsSetsIgnored(credentialsRevision: Long, ignoredRevision: Long) extends ConsumerReportMessage

case class CredentialsSetsUpdateFailed(ignoredRevision: Long, reason: Option[Throwable]) extends ConsumerReportMessage
