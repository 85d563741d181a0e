package com.daldatix.collector.api.server

import java.net.ServerSocket
import java.nio.file.Files

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import com.daldatix.stubs.server.ManagementServerStandIn
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class RestServerApiTest {

  @Test
  def aDeviceIsReadBackByItsIdAndAnUnknownIdIsNone(): Unit = {
    implicit val system: ActorSystem = ActorSystem("rest-server-api-test")
    implicit val materializer: ActorMaterializer = ActorMaterializer()
    try {
      val socket = new ServerSocket(0)
      val port = try socket.getLocalPort finally socket.close()
      Await.result(ManagementServerStandIn.start(port, Files.createTempDirectory("jobs").toFile, (_, _) => ()), 30.seconds)
      val api = new RestServerApi("127.0.0.1", port, 10.seconds, 8)

      val id = Await.result(api.addDevice("router", "127.0.0.1", None), 30.seconds)
      val device = Await.result(api.getDevice(id), 30.seconds).map(_.deviceInfo)
      assertEquals(Some(("router", "127.0.0.1")), device.map(d => (d.name, d.ipAddress)))
      assertEquals(None, Await.result(api.getDevice("no-such-device"), 30.seconds))
      api.close()
    } finally Await.ready(system.terminate(), 30.seconds)
  }
}
