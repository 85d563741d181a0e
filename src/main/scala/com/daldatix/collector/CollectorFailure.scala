package com.daldatix.collector

import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.commands.CollectorCommand
import com.google.common.base.Throwables

import scala.collection.JavaConverters._

/**
  * Base of the collector's own errors.
  */
abstract class CollectorFailure(message: String, cause: Option[Throwable] = None)
  extends Exception(message, cause.orNull) {

  /**
    * The message followed by the messages of the cause chain, e.g. "Command 'a' failed --- timeout --- refused".
    */
  def information: String =
    Throwables.getCausalChain(this).asScala.map(_.getMessage).mkString(" --- ")
}

/**
  * A failure described by its reason, optionally caused by another error.
  */
case class GenericFailure(reason: String, cause: Option[Throwable] = None) extends CollectorFailure(reason, cause)

/**
  * The failure of one command; the cause is the failure that stopped it.
  */
case class CommandFailure(commandName: String, failure: CollectorFailure)
  extends CollectorFailure(s"Command '$commandName' failed", Some(failure)) {
  def cause: CollectorFailure = failure
}

/**
  * The command did not finish in time. Also sent as a message to the actors running the command.
  */
case class CommandTimeout(command: CollectorCommand)
  extends CollectorFailure(s"Command '${command.meta.name}' timed out")

/**
  * A parser failed on the output of a command step.
  *
  * @param context where the output came from, e.g. "[10.0.0.1] command-name"
  * @param output  the raw output the parser got
  */
class ParsingFailure(context: String, output: Any, failure: CollectorFailure)
  extends CollectorFailure(s"$context: failed to parse output:\n$output", Some(failure))

/**
  * The interrogation of a device failed; the device carries the tags gathered until then.
  */
case class DeviceInterrogationFailure(device: DeviceInfo, cause: Option[Throwable])
  extends CollectorFailure(s"Failed to interrogate device ${device.fullName}", cause)
