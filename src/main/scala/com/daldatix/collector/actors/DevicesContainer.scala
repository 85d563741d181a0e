/*
 * Keeps one backoff-supervised child actor per device id and routes device commands to it. An
 * interrogation request always builds a fresh supervised child, registers it under the device id,
 * stops whichever child was registered before, and then forwards the request. Stop, suspend, start
 * and other collection commands look up the current child by device id. When none is registered,
 * they log an error and go to dead letters instead. So a device has to be interrogated before
 * other commands can reach it.
 */
package com.daldatix.collector.actors

import java.util.UUID

import akka.actor.{ActorLogging, ActorRef, Props}
import akka.pattern.{Backoff, BackoffSupervisor}
import com.daldatix.apidata.collector.taskmanager.{StartMonitoringTask, StopMonitoringTask, SuspendMonitoringTask}
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.messages.{CollectionCommandMessage, InterrogateDevice}
import com.daldatix.collector.actors.utilization.ResourceUtilizationChecker.{ResumeMonitoring, SuspendMonitoring}
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.collection.mutable
import scala.concurrent.duration._
import scala.language.postfixOps

class DevicesContainer(deviceActorPropsFactory: DeviceActorPropsFactory)
                      (implicit val metricMeasurer: MetricMeasurer)
  extends InstrumentedActor with UnhandledMessageListener with ActorLogging {

  /**
   * Maps each device id to its backoff supervisor, not to the device actor itself. It is read and
   * written only from this actor's message handling.
   */
  val deviceActors: mutable.Map[String, ActorRef] = mutable.Map.empty

  val defaultMessagesSink = context.system.deadLetters

  override def receive: Receive = {
    case interrogate: InterrogateDevice =>
      val device = interrogate.device
      log.debug(s"Received interrogation request ${device.fullName}")
      val deviceActor = createDeviceActor(device)
      deviceActor forward interrogate

    case StopMonitoringTask(deviceInfo) =>
      stopDeviceActor(deviceInfo)

    case task: SuspendMonitoringTask =>
      val deviceInfo = task.deviceInfo
      log.info(s"Suspend Monitoring device ${deviceInfo.fullName}")
      val deviceActor = deviceActorOrSink(device = deviceInfo)
      deviceActor forward SuspendMonitoring(Set.empty)
      // With a duration set, ResumeMonitoring is scheduled to the same target after that delay,
      // keeping the original sender. When no child was found, that message also goes to dead
      // letters.
      task.duration.foreach(d => context.system.scheduler.scheduleOnce(d, deviceActor, ResumeMonitoring)(context.dispatcher, sender()))

    case task: StartMonitoringTask =>
      val deviceInfo = task.deviceInfo
      log.info(s"Start Monitoring device ${deviceInfo.fullName}")
      deviceActorOrSink(device = deviceInfo) forward ResumeMonitoring

    case msg: CollectionCommandMessage =>
      deviceActorOrSink(device = msg.device) forward msg
  }

  private def createDeviceActor(device: DeviceInfo) = {
    // When the child fails, it is restarted after a delay that starts at 3 seconds and grows up to
    // 30 seconds, with up to 20% random jitter.
    val supervisor = BackoffSupervisor.props(
      Backoff.onFailure(
        deviceActorPropsFactory.create(device.deviceId),
        childName = createDeviceActorName(device),
        minBackoff = 3 seconds,
        maxBackoff = 30 seconds,
        randomFactor = 0.2
      ))

    val newDeviceActorSupervisor = context.actorOf(supervisor, name = createDeviceNameSupervisor(device))
    // put returns the supervisor it replaced, if any. Stopping it leaves one registered child per
    // device id.
    val previousDeviceActor = deviceActors.put(device.deviceId, newDeviceActorSupervisor)
    previousDeviceActor.foreach(d => {
      log.debug(s"Stopping previous device actor: ${device.fullName}")
      context.stop(d)
    })
    newDeviceActorSupervisor
  }

  private def stopDeviceActor(device: DeviceInfo): Unit = {
    deviceActors.remove(device.deviceId) match {
      case Some(deviceActor) =>
        log.info(s"Stop Monitoring device ${device.fullName}, Stopping actor ${deviceActor.path.name}")
        context.stop(deviceActor)
      case None => log.warning(s"Failed to stop monitoring device:= ${device.fullName} - Device does not exist.")
    }
  }

  /**
   * Callers here never pass messageSink, so unknown devices always resolve to dead letters.
   */
  private def deviceActorOrSink(device: DeviceInfo, messageSink: ActorRef = defaultMessagesSink): ActorRef = {
    deviceActors.get(device.deviceId) match {
      case Some(actor) => actor
      case None => {
        log.error(s"Error: device ${device.fullName} not exists.")
        messageSink
      }
    }
  }

  /**
   * The random UUID suffix avoids a name clash with a previous child whose asynchronous stop may
   * not have finished yet.
   */
  private def createDeviceActorName(device: DeviceInfo): String = s"${DeviceActor.NAME_PREFIX}-${device.deviceId}-${UUID.randomUUID()}"

  private def createDeviceNameSupervisor(device: DeviceInfo): String = s"${DeviceActor.NAME_PREFIX}-${device.deviceId}-supervisor-${UUID.randomUUID()}"
}

object DevicesContainer {
  val name = "monitored-devices-container"

  def props(deviceActorPropsFactory: DeviceActorPropsFactory)(implicit metricMeasurer: MetricMeasurer) = Props(new DevicesContainer(deviceActorPropsFactory))

}
