/*
 * Defines spray-json writers for recorded command outputs. The remote-output writer turns each
 * step into JSON through toJson, which finds CommandStepOutputWriter implicitly, and keeps the
 * steps in their order inside a JSON array.
 */
package com.daldatix.collector.recording

import spray.json._

/**
 * Writes a recorded command output as JSON: protocols and statuses by name, durations in
 * milliseconds. Records are only written, never read back.
 */
object CommandOutputJsonProtocol extends DefaultJsonProtocol {

  /**
   * The protocol is written by its name and the duration in milliseconds, so a step of 1.5 seconds
   * gives 1500.
   */
  implicit object CommandStepOutputWriter extends RootJsonWriter[CommandStepOutput] {
    override def write(step: CommandStepOutput): JsValue = JsObject(
      "protocol" -> JsString(step.protocol.name),
      "remoteRequest" -> JsString(step.remoteRequest),
      "output" -> JsString(step.output),
      "outputLength" -> JsNumber(step.outputLength),
      "timestamp" -> JsNumber(step.timestamp),
      "durationMillis" -> JsNumber(step.duration.toMillis))
  }

  implicit object CommandRemoteOutputWriter extends RootJsonWriter[CommandRemoteOutput] {
    /**
     * The finish status is written by its name, while commandType is already a string and is
     * written as it is.
     */
    override def write(output: CommandRemoteOutput): JsValue = JsObject(
      "commandName" -> JsString(output.commandName),
      "commandType" -> JsString(output.commandType),
      "ipAddress" -> JsString(output.ipAddress),
      "steps" -> JsArray(output.steps.map(_.toJson).toVector),
      "startTimestamp" -> JsNumber(output.startTimestamp),
      "finishTimestamp" -> JsNumber(output.finishTimestamp),
      "commandFinishStatus" -> JsString(output.commandFinishStatus.name))
  }
}
