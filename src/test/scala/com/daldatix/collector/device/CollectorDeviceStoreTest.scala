/*
 * Drives the device store actor with ask requests in a fresh actor system: a lookup before
 * insertion answers NotFound, the first upsert answers DeviceAdded and a second one with changed
 * tags DeviceUpdated, and removal answers with the removed record, then NotFound once it is gone.
 */
package com.daldatix.collector.device

import akka.actor.ActorSystem
import akka.pattern.ask
import akka.util.Timeout
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.device.CollectorDeviceStore._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class CollectorDeviceStoreTest {

  @Test
  def answersEachRequestByWhetherTheDeviceIsKnown(): Unit = {
    val system = ActorSystem("device-store-test")
    implicit val timeout: Timeout = 5.seconds
    val store = system.actorOf(CollectorDeviceStore.props)
    // Each request blocks up to five seconds for its reply, matching the ask timeout, so a missing
    // answer fails the test rather than hanging it.
    def answer(r: StoreRequest): Any = Await.result(store ? r, 5.seconds)
    try {
      val device = DeviceInfo("d1", "fw", "127.0.0.1", Map.empty)
      val interrogated = device.copy(tags = Map("vendor" -> "acme"))

      assertEquals(NotFound("d1"), answer(FindDevice("d1")))
      assertEquals(DeviceAdded(device), answer(UpsertDevice(device)))
      assertEquals(DeviceUpdated(interrogated), answer(UpsertDevice(interrogated)))
      assertEquals(DeviceFound(interrogated), answer(FindDevice("d1")))
      assertEquals(AllDevices(Set(interrogated)), answer(FindAll))
      assertEquals(DeviceRemoved(interrogated), answer(RemoveDevice("d1")))
      assertEquals(NotFound("d1"), answer(RemoveDevice("d1")))
      assertEquals(AllDevices(Set()), answer(FindAll))
    } finally system.terminate()
  }
}
