package com.daldatix.collector.actors

import akka.actor.ActorRef
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.messages.CollectionCommandResultMessage
import com.daldatix.collector.commands.CollectorCommand
import com.daldatix.collector.commands.connectors.{ConnectorProtocol, ConnectorRef}
import com.daldatix.collector.recording.CommandRecorder
import com.daldatix.utils.common.akka.{CustomActorRef, CustomActorRefBuilder, ResponsiveCustomActorRefSender}
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

/**
  * Executes given command and reports back the result.
  *
  * While this command is executing all requests sent to it will wait in the mailbox.
  *
  * After a COMMAND_TIMEOUT an error result will be returned for the execution.
  *
  */
class CommandExecutor private(protected val delegate: ActorRef) extends CustomActorRef {
  /**
   * Sends ExecuteCommand to the wrapped actor and returns a sender typed to expect a
   * CollectionCommandResultMessage, either success or failure.
   */
  def execute(connectors: Map[ConnectorProtocol, ConnectorRef], command: CollectorCommand, device: DeviceInfo): ResponsiveCustomActorRefSender[CollectionCommandResultMessage] =
    withResponse[CollectionCommandResultMessage](CommandActor.ExecuteCommand(connectors, command, device))
}

object CommandExecutor {
  def builder(
               recorder: Option[CommandRecorder],
               metricMeasurer: MetricMeasurer
             ): CustomActorRefBuilder[CommandExecutor] = {
    // Each built executor gets its own CommandActor, so it runs one command at a time with its own
    // recorder and metrics.
    CustomActorRefBuilder(new CommandActor(recorder)(metricMeasurer), x => new CommandExecutor(x))
  }
}
