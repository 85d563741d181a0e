/*
 * Runs the monitoring commands for one device. On StartMonitoring it switches to the monitoring
 * behaviour and asks a child SchedulerActor to schedule every monitoring command whose name is not
 * excluded. Each JobTick from the scheduler is run by a per-command CommandActor child, with at
 * most MAX_EXECUTORS running at once and extra ticks queued. Each result goes to the registry
 * actor, and its executor is stopped. The command is then rescheduled, unless its result size
 * trips the oversize filter, which excludes it. The executor list and the queue live only in the
 * parameters of the current monitoring behaviour.
 */
package com.daldatix.collector.actors

import akka.actor.{ActorRef, Props}
import com.daldatix.collector.actors.CommandActor.ExecuteCommand
import com.daldatix.collector.actors.Monitor.{MonitorCommandOverSized, ShutDown, StartMonitoring}
import com.daldatix.apidata.metrics.MetricMessage
import com.daldatix.collector.actors.messages._
import com.daldatix.collector.commands.{CollectorCommand, CollectorMonitoringCommand}
import com.daldatix.collector.commands.connectors.{ConnectorProtocol, ConnectorRef}
import com.daldatix.collector.commands.execution.MonitoringCommandExecutionResult
import com.daldatix.collector.recording.CommandRecorder
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.collection.mutable

object Monitor {

  def props(deviceInfo: DeviceInfo, connectors: Map[ConnectorProtocol, ConnectorRef], deviceRegistryActor: ActorRef, deviceActor : ActorRef,
            recorder: Option[CommandRecorder], commands: Set[CollectorCommand], resourceUtilizationChecker: Option[ActorRef],
            overSizedCommandFilter: Long => Boolean, excludedCommandNames: Set[String])(implicit metricMeasurer: MetricMeasurer) =
    Props(new Monitor(deviceInfo, connectors, deviceRegistryActor, deviceActor, recorder, commands, resourceUtilizationChecker, overSizedCommandFilter, excludedCommandNames))

  /**
   * The random UUID keeps the name unique when a new monitor is created for a device id that had
   * one before.
   */
  def name(deviceId: String) = s"monitor-actor-device-id-$deviceId-${java.util.UUID.randomUUID}"

  case object StartMonitoring

  case object ShutDown

  /**
   * Sent to the device actor when a command's result size is accepted by overSizedCommandFilter,
   * after which that command is no longer rescheduled here.
   */
  case class MonitorCommandOverSized(deviceName: String, name: String, commandSize: Long)

}

/**
  * This actor is the topmost actor under the DeviceActor.
  *
  * Its task it to start the SchedulerActor that will continuously run monitoring commands
  *
  * @param deviceInfo the device information for which to run the commands
  * @param connectors a map of [[ConnectorProtocol]] and the actor references that belong for this device.
  * @param recorder   the recorder
  * @param commands   The set of commands that this monitoring actor is to run. Can be both [[CollectorInventoryCommand]] and [[CollectorMonitoringCommand]]
  */
class Monitor(deviceInfo: DeviceInfo,
              connectors: Map[ConnectorProtocol, ConnectorRef],
              deviceRegistryActor: ActorRef,
              deviceActor: ActorRef,
              recorder: Option[CommandRecorder],
              commands: Set[CollectorCommand],
              resourceUtilizationChecker: Option[ActorRef],
              overSizedCommandFilter: (Long => Boolean),
              initExcludedCommandNames: Set[String])(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener {

  /**
   * Keeps a deferred tick together with its first sender, so that replaying it later still sends
   * the TaskExecuted reply to the scheduler.
   */
  case class CommandMessage(cmd: JobTick, origSender: ActorRef)

  /**
   * Upper bound on executors in flight; a tick that arrives at this count is queued instead of
   * run.
   */
  val MAX_EXECUTORS = 30

  /**
   * Mutable copy so oversized commands can be added at runtime; the start filter reads it once,
   * and later additions take effect because those commands are not rescheduled.
   */
  val excludedCommandNames = mutable.Set[String]() ++ initExcludedCommandNames

  var monitorDevice: DeviceInfo = deviceInfo
  var successes = List[CollectionCommandSuccess]()
  /**
   * Child scheduler; its name includes the device id.
   */
  val schedulerRef = context.actorOf(SchedulerActor.props(metricMeasurer), s"${SchedulerActor.name}-${deviceInfo.deviceId}")

  override def receive: Receive = {
    case StartMonitoring =>
      // Later JobTick and result messages are handled by monitoring, starting with no executors
      // and an empty queue.
      changeState(monitoring(List.empty, List.empty), "Monitoring")
      val monitoringCommands = commands.collect { case cmd: CollectorMonitoringCommand => cmd }
        .filter(c => !excludedCommandNames.contains(c.meta.name))
        .toList
      scheduleMonitoringJobs(deviceInfo, monitoringCommands)
    case ShutDown =>
      shutdown()
  }

  /**
   * Each change produces a new behaviour with updated lists through changeState, whose label
   * records the executor count and the queue length.
   */
  def monitoring(executors: List[ActorRef], waitingCommands: List[CommandMessage]): Receive = {

    //-----------------------------------------------------------
    // Handle the result from a command actor, success or failure
    //-----------------------------------------------------------
    case resultMessage: CollectionCommandResultMessage =>
      log.debug(s"Command ${resultMessage.command.meta.name} completed with result ${resultMessage.getClass.getName} , device ${
        deviceInfo
          .fullName
      } executors: ${executors.size}")
      deviceRegistryActor ! resultMessage

      // The result comes from the executor itself, so its sender is captured before it is stopped
      // and removed from the list.
      val origSender = sender()
      origSender ! akka.actor.PoisonPill

      val updatedExecutors = executors.filterNot(executor => executor == origSender)

      resultMessage match {
        case CollectionCommandSuccess(device, command, MonitoringCommandExecutionResult(metrics, size)) =>
          // if the command exceeded the max allowed size then mark it as oversized (for this device),
          // otherwise send it for rescheduling
          if (overSizedCommandFilter(size)) {
            excludedCommandNames += command.meta.name
            deviceActor ! MonitorCommandOverSized(deviceInfo.name, command.meta.name, size)
          } else
            reschedule(resultMessage.device, command)

          val metricsThroughput = metricMeasurer.getMeter("com.daldatix.collector.monitor_metrics_throughput")
          metricsThroughput.mark(metrics.size)

          val metricsSizeThroughput = metricMeasurer.getMeter("com.daldatix.collector.monitor_command_size_throughput")
          // Size is converted with SizeUtils.bitsToMegabyte before it is marked.
          metricsSizeThroughput.mark(SizeUtils.bitsToMegabyte(size))

          resourceUtilizationChecker.foreach { checker =>
            checker ! MetricMessage(metrics.toList)
          }

        case CollectionCommandFailure(device, command, failure) =>
          log.warning(s"Got Failure result on device: ${device.fullName} command: ${command.meta.name}, ${failure}")
          // Failed commands are always rescheduled, unlike oversized successes.
          reschedule(resultMessage.device, command)
      }

      // A freed slot replays the head of the queue. Ticks are queued by prepending, so with ticks
      // A then B queued the list is B::A and B runs first. The replay goes through the JobTick
      // case again, with its original sender.
      waitingCommands match {
        case Nil =>
          changeState(monitoring(updatedExecutors, List.empty), s"Monitoring-${updatedExecutors.size}; 0")
        case j :: js =>
          self.tell(j.cmd, j.origSender)
          changeState(monitoring(updatedExecutors, js), s"Monitoring-${updatedExecutors.size}; ${js.size}")
      }

    //------------------------------------------------------------------------
    // The scheduler sends JobTick events whenever command need to be executed
    //------------------------------------------------------------------------
    case jobTick: JobTick =>
      // A queued tick gets no TaskExecuted reply until it is replayed and actually run.
      if (executors.size >= MAX_EXECUTORS) {
        val waitingCommand = CommandMessage(jobTick, sender())
        changeState(monitoring(executors, waitingCommand :: waitingCommands), s"Monitoring-${executors.size}; ${
          waitingCommands
            .size + 1
        }")
      } else {
        val executor = executeCommand(jobTick.job, jobTick.device)
        val es = executor :: executors
        log.info(s"Command ${jobTick.job.meta.name} sent to execute ${es.size}; ${waitingCommands.size}")
        changeState(monitoring(es, waitingCommands), s"Monitoring-${es.size}; ${waitingCommands.size}")
        // Acknowledges the scheduler only after an executor has been started for the tick.
        sender() ! TaskExecuted(jobTick)
      }

    //---------------------------------------
    // Handle scheduled shutdown of monitors
    //---------------------------------------
    case ShutDown =>
      shutdown()
  }

  /**
   * Asks the scheduler to cancel its tasks before stopping; stopping this actor also stops its
   * children.
   */
  def shutdown() = {
    log.info("Shutting down monitoring")
    schedulerRef ! CancelScheduledTasks
    context.stop(self)
  }

  /**
   * Only monitoring commands go back to the scheduler; any other command is dropped silently.
   */
  private def reschedule(device: DeviceInfo, command: CollectorCommand): Unit =
    command match {
      case c: CollectorMonitoringCommand => schedulerRef ! RescheduleTask(device, c)
      case _ =>
    }

  private def executeCommand(command: CollectorCommand, device: DeviceInfo): ActorRef =
    command match {
      case c: CollectorMonitoringCommand =>
        val executor = createExecutor(device, command.meta.name, recorder)
        executor ! ExecuteCommand(connectors, c, device)
        executor
      case _ =>
        // The scheduler is expected to tick only monitoring commands, so any other command type is
        // rejected with an exception.
        throw new IllegalArgumentException("Scheduler ticks only Monitoring Commands")
    }

  private def createExecutor(device: DeviceInfo, commandName: String, recorder: Option[CommandRecorder]) = {
    val name = CommandActor.name(device.deviceId, commandName)
    // Reuses a live child with the same name, because creating a second child under an existing
    // name would fail in Akka.
    context.child(name) getOrElse context.actorOf(CommandActor.props(recorder), name)
  }

  private def scheduleMonitoringJobs(device: DeviceInfo, commands: List[CollectorMonitoringCommand]) =
    // With an empty list only a warning is logged, and the actor stays in the monitoring behaviour
    // with nothing scheduled.
    if (commands.nonEmpty) {
      log.info(s"Start running commands on device ${device.fullName} - Total: ${commands.size} commands")
      log.debug(s"Scheduling monitoring commands for device ${device.fullName}")
      schedulerRef ! ScheduleInitialTasks(device, commands)
    } else {
      log.warning("No monitoring commands found to be run.")
    }

}
