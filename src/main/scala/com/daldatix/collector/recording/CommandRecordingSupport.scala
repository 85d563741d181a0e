/*
 * Builds a JSON record of one command run against a device. getRecordContext creates a context
 * only for an existing recorder with recording enabled. The caller appends one output per remote
 * step, then calls finishRecordData. That call serializes the command, its steps, its timings and
 * its status, hands the JSON to the recorder with the device IP as appender, and clears the
 * buffered steps. disposeRecordData clears the steps without recording.
 */
package com.daldatix.collector.recording

import com.daldatix.collector.actors.CommandProcessing.CollectorCommandStepWithVariables
import com.daldatix.collector.commands.remote.{CopyOperation, HttpOperation, SshOperation}
import com.daldatix.collector.commands.{CollectorCommand, CollectorCommandType, GlobalVariablesNames}
import com.typesafe.scalalogging.StrictLogging
import com.daldatix.utils.common.StringHelper
import spray.json._

import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

trait CommandRecordingSupport {
  /**
   * Yields None when the recorder is absent or disabled, so callers can skip all step bookkeeping.
   */
  def getRecordContext(recorder: Option[CommandRecorder], command: CollectorCommand, deviceIp: String): Option[CommandRecordContext] =
    recorder.filter(_.isRecordingEnabled).map(recorder =>
      new CommandRecordContext(recorder.record, command.meta.name, command.meta.commandType, deviceIp))
}

/**
 * startTime defaults to System.nanoTime at construction, so it only compares with other nanoTime
 * readings such as the finish time.
 */
class CommandRecordContext (recordCallback: (String, String) => Unit, val commandName: String, val commandType: CollectorCommandType,
                          val deviceIp: String, val startTime: Long = System.nanoTime()) extends StrictLogging {
  import CommandOutputJsonProtocol._

  val stepsOutput = mutable.ArrayBuffer.empty[CommandStepOutput]

  def appendStepResult(stepWithVars: CollectorCommandStepWithVariables[_], deviceTags: Map[String, String], result: String, duration: FiniteDuration): Unit = {

    // The text to record depends on the operation; for a copy the sources are joined, so sources a
    // and b give "a b".
    val command = stepWithVars.step.remote match {
      case httpOperation: HttpOperation => httpOperation.url
      case sshOperation: SshOperation => sshOperation.command
      case copyOperation: CopyOperation => copyOperation.entries.map(_.source).mkString(" ")
    }
    // Device tags win over step variables with the same key, because the right-hand map of ++
    // overrides.
    val arguments = withoutConfidentialVariables(stepWithVars.variables ++ deviceTags)
    // try to format, but fall back to raw command
    val formattedCommand = StringHelper.format(command, arguments).recover {
      case NonFatal(e) =>
        logger.debug(s"Failed to format step / remote operation $stepWithVars", e)
        command
    }

    formattedCommand match {
      // The recorded size is the result's character count, and the timestamp is taken when the
      // step is appended.
      case Success(formatted) => stepsOutput += CommandStepOutput(
        stepWithVars.step.remote.protocol, formatted, result, result.length, System.nanoTime(), duration)
      case Failure(error) => logger.error(s"Failed to record step / remote operation $stepWithVars", error)
    }
  }

  def finishRecordData(status: CommandFinishStatusCodes.CommandFinishStatusCode): Unit = {
    val commandOutput = CommandRemoteOutput(commandName, commandType.toString, deviceIp, stepsOutput.toSeq, startTime, System.nanoTime(), status)
    recordCallback(deviceIp, commandOutput.toJson.toString)
    // Clearing after sending keeps a reused context from resending earlier steps.
    disposeRecordData()
  }

  def disposeRecordData(): Unit = {
    stepsOutput.clear()
  }

  private def withoutConfidentialVariables(variables: Map[String, String]): Map[String, String] = {
    // the API key is confidential, so we remove it from the output
    variables - GlobalVariablesNames.API_KEY_TAG
  }
}
