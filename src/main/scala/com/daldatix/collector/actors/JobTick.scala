/*
 * Message delivered to a requester when one scheduled job for one device falls due.
 */
package com.daldatix.collector.actors

import java.util.UUID

import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.commands.CollectorCommand

case class JobTick(device: DeviceInfo, job: CollectorCommand) {
	/**
	 * A new random id per instance keys the scheduler's task map; case-class equality ignores it
	 * because it is not a constructor field.
	 */
	val id: String = UUID.randomUUID().toString
}
