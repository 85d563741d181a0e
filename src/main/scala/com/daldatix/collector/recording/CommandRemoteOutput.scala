/*
 * Immutable records of one remote command run: its target address, each protocol step's request
 * and output, start and finish timestamps, and a success-or-failure status.
 */
package com.daldatix.collector.recording

import com.daldatix.collector.commands.connectors.ConnectorProtocol

import scala.concurrent.duration.FiniteDuration

case class CommandRemoteOutput(commandName: String, commandType: String, ipAddress: String, steps: Seq[CommandStepOutput], startTimestamp: Long, finishTimestamp: Long, commandFinishStatus: CommandFinishStatusCodes.CommandFinishStatusCode)
case class CommandStepOutput(protocol: ConnectorProtocol, remoteRequest: String, output: String, outputLength: Int, timestamp: Long, duration: FiniteDuration)
object CommandFinishStatusCodes {
  /**
   * Sealed, so CommandSuccess and CommandFailure are the only statuses, and name gives each its
   * display text.
   */
  sealed trait CommandFinishStatusCode {
    val name: String
  }
  case object CommandSuccess extends CommandFinishStatusCode { override val name = COMMAND_SUCCESS }
  case object CommandFailure extends CommandFinishStatusCode { override val name = COMMAND_FAILURE }

  private val COMMAND_SUCCESS = "Success"
  private val COMMAND_FAILURE = "Failure"
}
