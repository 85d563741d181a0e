package com.daldatix.collector.commands.execution

import com.daldatix.apidata.metrics.Metric
import com.daldatix.collector.commands.CollectorCommand

/**
  * The result of a command that was run against a device.
  */
sealed trait CommandExecutionResult {
  /**
    * Yields the size in bytes of the response from the device.
    */
  def size: Long
}

/**
  * The result of executing an interrogation command against a device.
  */
case class InterrogationCommandExecutionResult(tags: Map[String, String], size: Long = -1) extends CommandExecutionResult

/**
  * The result of executing a monitoring commands against a device.
  */
case class MonitoringCommandExecutionResult(metrics: Set[Metric], size: Long = -1) extends CommandExecutionResult

/**
  * The result of executing a backup command against a device.
  */
case class BackupCommandExecutionResult[A](result: A, size: Long = -1) extends CommandExecutionResult

/**
  * Pairs a command with the result of its execution.
  */
case class CollectionCommandResult(command: CollectorCommand, commandResult: CommandExecutionResult)
