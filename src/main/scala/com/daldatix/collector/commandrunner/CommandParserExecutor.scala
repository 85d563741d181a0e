/*
 * Runs a collector command offline against prepared parsing inputs instead of live devices. The
 * public execute pairs each command step's remote operation with an input and installs that map in
 * a dummy connector actor for the command. It then asks a command actor to run the command, with
 * the ssh, http and copy protocols all routed to that dummy, which answers each Execute with the
 * matching input as text. Actors are found or created by name under the user guardian and reused,
 * and the inputs are cleared after every run.
 */
package com.daldatix.collector.commandrunner

import java.util.concurrent.TimeUnit

import scala.concurrent.Await
import scala.concurrent.duration.{Duration, DurationInt, FiniteDuration}
import scala.language.postfixOps
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout

import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.messages.{CollectionCommandFailure, CollectionCommandResultMessage, CollectionCommandSuccess}
import com.daldatix.collector.actors.CommandActor
import com.daldatix.collector.commands.connectors.copy.CopyActor
import com.daldatix.collector.commands.connectors.http.HttpActor
import com.daldatix.collector.commands.connectors.messages.{ConnectorExecutionFailed, ConnectorExecutionSucceeded, Execute}
import com.daldatix.collector.commands.connectors.ssh.SshActor
import com.daldatix.collector.commands.connectors.ConnectorRef
import com.daldatix.collector.commands.execution.CommandExecutionResult
import com.daldatix.collector.commands.remote.RemoteOperation
import com.daldatix.collector.commands.CollectorCommand
import com.daldatix.collector.recording.CommandRecorder
import com.daldatix.collector.{CommandFailure, GenericFailure}
import com.daldatix.utils.common.instrument.measures.EmptyMeasurer

class CommandParserExecutor(system: ActorSystem) {
  /**
   * Execution context for the future transformations below (map, recover).
   */
  private implicit val dispatcher = system.dispatcher

  def execute(command: CollectorCommand, input: CommandParsingInput, timeout: FiniteDuration, recorder: Option[CommandRecorder]): Try[CommandExecutionResult] = {

    val dummyConnectorActor = getDummyConnectorActor(command.meta.name)

    // Blocks until the dummy actor acknowledges, so the inputs are stored before the command runs;
    // if no reply comes within the ten-second ask timeout, the await throws.
    def setInput(remoteOperationToInputs: Map[RemoteOperation, CommandStepParsingInput[_]]) = {
      implicit val setInputTimeout = Timeout(10, TimeUnit.SECONDS)

      Await.result(dummyConnectorActor ? CommandParserExecutor.SetInput(remoteOperationToInputs), Duration.Inf)
    }

    try {
      // zip pairs by position and stops at the shorter list, so with three steps and two inputs
      // the third remote operation gets no input; toMap keeps the later input when two steps share
      // a remote operation.
      val remoteOperationToInputs = command.steps.map(_.remote).zip(input.steps).toMap

      setInput(remoteOperationToInputs)

      // The caller's timeout becomes the ask timeout for the whole command run.
      execute(command, recorder)(Timeout(timeout))
    } finally {
      // clear the inputs held by the dummy connector
      setInput(Map())
    }
  }

  private def execute(command: CollectorCommand, recorder: Option[CommandRecorder])(implicit timeout: Timeout): Try[CommandExecutionResult] = {
    try {
      val executor = getCommandActor(command.meta.name, recorder)
      val dummyConnectorActor = getDummyConnectorActor(command.meta.name)
      // Every protocol points at the same dummy actor, so whichever connector a step uses, its
      // reply comes from the installed inputs.
      val connectors = Map(
        SshActor.SshProtocol -> new ConnectorRef(SshActor.SshProtocol, dummyConnectorActor),
        HttpActor.HttpProtocol -> new ConnectorRef(HttpActor.HttpProtocol, dummyConnectorActor),
        CopyActor.CopyProtocol -> new ConnectorRef(CopyActor.CopyProtocol, dummyConnectorActor)
      )

      val resFuture = (executor ? CommandActor.ExecuteCommand(connectors, command, DeviceInfo("", "", "", Map())))
        .mapTo[CollectionCommandResultMessage]
        .map {
          case CollectionCommandSuccess(_, _, result) => Right(result)
          case CollectionCommandFailure(_, _, failure) => Left(failure)
        }

      // The infinite wait is bounded by the ask timeout, which fails the future instead.
      Await.result(resFuture, Duration.Inf) match {
        case Right(result) => Success(result)
        case Left(failure) => Failure(failure)
      }
    } catch {
      // Any non-fatal error, such as an ask timeout or a reply of another type rejected by mapTo,
      // is returned as a CommandFailure for this command rather than thrown.
      case NonFatal(e) => Failure(CommandFailure(command.meta.name, GenericFailure("An unexpected error occurred", Some(e))))
    }
  }

  private def getDummyConnectorActor(commandName: String): ActorRef = {
    getOrCreateActor(s"dummy-connector_$commandName")(Props(new CommandParserExecutor.DummyConnectorActor))
  }

  /**
   * The actor records with the recorder it was created with, so the name carries the recorder too.
   */
  private def getCommandActor(commandName: String, recorder: Option[CommandRecorder]): ActorRef = {
    // Without a recorder the name has no suffix; with one it ends in "-" plus the recorder's
    // identity hash, e.g. "-12345".
    getOrCreateActor(CommandActor.name("", commandName) + recorder.fold("")(r => s"-${System.identityHashCode(r)}"))(CommandActor.props(recorder)(EmptyMeasurer))
  }

  /**
   * Any lookup failure, not only a missing actor, falls back to creating one, so actors are reused
   * per name.
   */
  private def getOrCreateActor(name: String)(props: => Props): ActorRef = {
    // Waits up to ten seconds for the lookup; the await then yields either the existing or the
    // newly created actor.
    val future = system
      .actorSelection(s"/user/$name")
      .resolveOne(10 seconds)
      .recover({ case _ => system.actorOf(props, name) })

    Await.result(future, Duration.Inf)
  }
}

object CommandParserExecutor {

  private class DummyConnectorActor extends Actor {
    /**
     * Replaced whole by each SetInput.
     */
    @volatile var remoteOperationToInputs: Map[RemoteOperation, CommandStepParsingInput[_]] = Map.empty

    override def receive: Receive = {
      case e: Execute => {
        // A missing operation throws inside the Try and becomes a failed execution; otherwise the
        // input, filled with the dynamic variables, is sent back as a string with zero elapsed
        // time.
        val response = Try(remoteOperationToInputs(e.operation).dynamicVariablesToData(e.dynamicVariables)) match {
          case Success(input) => ConnectorExecutionSucceeded(e.operation.protocol, e.commandName, e.dynamicVariables, Duration.Zero, input.toString())
          case Failure(exception) => ConnectorExecutionFailed(e.operation.protocol, e.commandName, e.dynamicVariables, Duration.Zero, "Failed to find matching input", Some(exception))
        }

        sender() ! response
      }
      case SetInput(remoteOperationToInputs) => {
        this.remoteOperationToInputs = remoteOperationToInputs
        // The reply value only acknowledges that the map was stored.
        sender() ! 1
      }
    }
  }

  /**
   * Private, so only this file's code can change the dummy actor's inputs.
   */
  private case class SetInput(remoteOperationToInputs: Map[RemoteOperation, CommandStepParsingInput[_]])

}
