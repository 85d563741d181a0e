/*
 * Actor holding devices in memory, keyed by device id, and answering each StoreRequest to its
 * sender with one StoreResponse. The map is touched only inside receive, so the actor's
 * one-message-at-a-time handling keeps it consistent without locks.
 */
package com.daldatix.collector.device

import akka.actor.{Actor, ActorLogging, Props}
import com.daldatix.apidata.device.DeviceInfo

import scala.collection.mutable

/**
 * Keeps the collector's devices by device id and answers each request with a StoreResponse.
 */
class CollectorDeviceStore extends Actor with ActorLogging {
  import CollectorDeviceStore._

  private val devices = mutable.Map[String, DeviceInfo]()

  override def receive: Receive = {
    case UpsertDevice(device) =>
      // A known id is replaced by the given device, which carries the latest tags.
      sender() ! (devices.put(device.deviceId, device) match {
        // put returns the device it replaced, so Some means the id was already stored.
        case Some(_) => DeviceUpdated(device)
        case None => DeviceAdded(device)
      })

    case RemoveDevice(deviceId) =>
      // Removing an unknown id answers NotFound rather than failing; the reply carries the removed
      // device.
      sender() ! devices.remove(deviceId).map(DeviceRemoved).getOrElse(NotFound(deviceId))

    case FindDevice(deviceId) =>
      sender() ! devices.get(deviceId).map(DeviceFound).getOrElse(NotFound(deviceId))

    case FindAll =>
      // The reply is a snapshot set; an empty store answers with an empty set.
      sender() ! AllDevices(devices.values.toSet)
  }
}

object CollectorDeviceStore {
  /**
   * Each Props instance creates a fresh store, so every actor started from it begins empty.
   */
  def props: Props = Props(new CollectorDeviceStore)

  sealed trait StoreRequest

  case class UpsertDevice(device: DeviceInfo) extends StoreRequest

  case class RemoveDevice(deviceId: String) extends StoreRequest

  case class FindDevice(deviceId: String) extends StoreRequest

  case object FindAll extends StoreRequest

  sealed trait StoreResponse

  case class DeviceAdded(device: DeviceInfo) extends StoreResponse

  case class DeviceUpdated(device: DeviceInfo) extends StoreResponse

  case class DeviceRemoved(device: DeviceInfo) extends StoreResponse

  case class DeviceFound(device: DeviceInfo) extends StoreResponse

  case class NotFound(deviceId: String) extends StoreResponse

  case class AllDevices(devices: Set[DeviceInfo]) extends StoreResponse
}
