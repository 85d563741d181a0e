package com.daldatix.collector.actors

import akka.actor.{ActorRef, ActorSystem, Cancellable, Props}
import akka.dispatch.MessageDispatcher
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.CommandProcessing.CollectorCommandStepWithVariables
import com.daldatix.collector.actors.messages.{CollectionCommandFailure, CollectionCommandResultMessage, CollectionCommandSuccess}
import com.daldatix.collector.commands.CollectorCommand
import com.daldatix.collector.commands.connectors.{ConnectorProtocol, ConnectorRef}
import com.daldatix.collector.commands.connectors.messages.Execute
import com.daldatix.collector.recording.{CommandFinishStatusCodes, CommandRecordContext, CommandRecorder, CommandRecordingSupport}
import com.daldatix.collector.{CommandFailure, CommandTimeout, GenericFailure}
import com.daldatix.utils.common.actors.{ActorHelper, UnhandledMessageListener}
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.instrument.measures.metrics.Timer

import scala.concurrent.duration._

class CommandActor(recorder: Option[CommandRecorder])(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener
  with CommandProcessing with CommandRecordingSupport {

  final val COMMAND_TIMEOUT = 10.minutes

  implicit val system: ActorSystem = context.system
  /**
   * Akka throws an error if this dispatcher is not configured.
   */
  implicit val executionContext: MessageDispatcher = system.dispatchers.lookup("akka.commands-dispatcher")

  var timer: Option[Timer] = None
  var commandTimeout: Option[Cancellable] = None
  var numOfExecutions = 0L

  import CommandActor._

  /**
    * This is the initial receive - it is used when the actor is waiting for a new execute command request. When receiving such a request
    * it finds the protocol for it, starts the command timer, calls execute and changes to the "waitingForResult" behavior.
    */
  override def receive: Receive = {
    case ExecuteCommand(connectors, cmd, device) =>

      val missingProtocols = missingUsedProtocolConnectors(connectors, cmd)
      // verify the command has the needed protocols
      if (missingProtocols.nonEmpty) reportMissingProtocolConnectors(cmd, device, missingProtocols)
      else {
        val recordContext = getRecordContext(recorder, cmd, device.ipAddress)

        timerStart(cmd, device)

        startCommandExecution(connectors, cmd, device, recordContext)
      }
  }

  /**
    * This behavior is used while the actor is waiting for a result for the execution of the command. Any additional request to execute a command received
    * will not be handled and will wait until this actor goes back to the "receive" behavior and will then be sent to it to be handled.
    *
    * @param handler the handler for the execution currently running.
    * @param replyTo the actor the result has to be sent to.
    * @param recordContext maybe a context that will be used to record this command execution.
    */
  def waitingForResult(handler: ActorRef, replyTo: ActorRef, recordContext: Option[CommandRecordContext]): Receive = {
    case message: CollectionCommandResultMessage =>
      handleResult(replyTo, message, recordContext)
      // The reply goes out before the state changes, so the next command is only handled after
      // this result has been sent.
      changeState(receive, "receive")

    // The timeout is not answered here. The handler is expected to send back a
    // CollectionCommandResultMessage, which the case above then handles.
    case message: CommandTimeout =>
      handler ! message
  }

  def handleResult(replyTo: ActorRef, result: CollectionCommandResultMessage, recordContext: Option[CommandRecordContext]): Unit = {
    result match {
      case _: CollectionCommandSuccess =>
        timerFinish()
        recordContext.foreach(r => r.finishRecordData(CommandFinishStatusCodes.CommandSuccess))
      case _: CollectionCommandFailure =>
        //  in case of a failure the timer value is not recorded.
        timer = None
        recordContext.foreach(r => r.finishRecordData(CommandFinishStatusCodes.CommandFailure))
    }

    // If this is not cancelled, a CommandTimeout from a finished execution could still arrive
    // after the actor is back in receive, where it has no case.
    cancelTimeoutMessage()

    replyTo ! result
  }

  private def reportMissingProtocolConnectors(cmd: CollectorCommand, device: DeviceInfo, missingProtocols: Set[ConnectorProtocol]) = {
    val msg = s"Required connector(s) for protocol(s) are missing '${missingProtocols.map(_.name).mkString(", ")}" +
      s" for executing command '${cmd.meta.name}'"
    log.warning(msg)

    // This failure is sent without starting a timer, a record context or a timeout, and the actor
    // stays in receive.
    sender ! CollectionCommandFailure(device, cmd, CommandFailure(cmd.meta.name, GenericFailure(msg)))
  }

  private def startCommandExecution(connectors: Map[ConnectorProtocol, ConnectorRef], cmd: CollectorCommand, device: DeviceInfo, recordContext: Option[CommandRecordContext]) = {
    // Captured now because sender() changes with every message, and the reply is sent later from
    // waitingForResult.
    val replyTo = sender()
    val steps = cmd.steps.map(CollectorCommandStepWithVariables(_)).toList

    val maybeRequest = steps.headOption.map(step =>
      Execute(
        operation = step.step.remote,
        commandName = cmd.meta.name,
        dynamicVariables = step.variables,
        tags = device.tags
      )
    )
    log.info(s"Executor on receive execute command ${cmd.meta.name} with operation $maybeRequest ")

    maybeRequest match {
      // Reached when the command has no steps. The failure is sent through handleResult and the
      // actor stays in receive.
      case None =>
        val msg = s"Executor Could not extract operation for command ${cmd.meta.name} for device: ${device.fullName}"
        log.warning(msg)
        handleResult(replyTo, CollectionCommandFailure(device, cmd, CommandFailure(cmd.meta.name, GenericFailure(msg))), recordContext)

      case Some(request) =>
        // Keeps child actor names unique across executions, e.g. "HandlerFromCommand-<name>-3" for
        // the third run.
        numOfExecutions += 1

        val handler = context.actorOf(ResultsHandler.props(
          connectors = connectors,
          currentStep = steps.head,
          next = steps.tail,
          device = device,
          stepTime = System.currentTimeMillis(),
          stepsResults = Nil,
          command = cmd,
          commandStepsSize = Nil,
          recordContext = recordContext,
          replyTo = self),
          name = s"HandlerFromCommand-${ActorHelper.validateName(request.commandName)}-$numOfExecutions"
        )

        // This cannot miss. Receive has already checked that every step's protocol, including the
        // first step's, is in connectors.
        val connector = connectors(request.operation.protocol)

        // The handler is passed as the sender, so the connector's reply goes to the handler and
        // not to this actor.
        connector.execute(request).tell()(handler)

        changeState(waitingForResult(handler, replyTo, recordContext), "waitingForResult")

        // Scheduled after the state change, so the CommandTimeout is handled by waitingForResult
        // and relayed to the handler.
        commandTimeout = Some(context.system.scheduler.scheduleOnce(COMMAND_TIMEOUT) {
          self ! CommandTimeout(cmd)
        })
    }
  }

  private def missingUsedProtocolConnectors(connectors: Map[ConnectorProtocol, ConnectorRef], cmd: CollectorCommand) = {
    // Gives an empty set when all used protocols have connectors or when there are no steps.
    cmd.steps.map(step => step.remote.protocol).filterNot(key => connectors.contains(key)).toSet
  }

  private def cancelTimeoutMessage() = {
    // cancel the timeout message
    commandTimeout.foreach(_.cancel())
    commandTimeout = None
  }

  private def timerStart(cmd: CollectorCommand, device: DeviceInfo) = {
    val timerName = s"${device.fullName}-${cmd.meta.name}"
    // Named per device and command, e.g. device "fw1" and command "uptime" give "fw1-uptime".
    timer = Option(findTimer(timerName).time())
  }

  private def timerFinish() = {
    timer.foreach(_.stop())
  }
}

object CommandActor {
  def props(recorder: Option[CommandRecorder])(implicit metricMeasurer: MetricMeasurer): Props = {
    Props(new CommandActor(recorder))
  }

  def name(deviceId: String, operationName: String): String = {
    val name = s"CommandActor-Device:${deviceId}-Command:${operationName}}"
    ActorHelper.validateName(name)
  }

  /**
    * Asked from the command actor to execute the given command.
    *
    * @param command   the command to execute
    * @param device    the device against which we execute this command
    * @param connectors   the connectors available to use to execute this command
    */
  case class ExecuteCommand(connectors: Map[ConnectorProtocol, ConnectorRef], command: CollectorCommand, device: DeviceInfo)

}
