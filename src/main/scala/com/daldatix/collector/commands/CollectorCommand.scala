package com.daldatix.collector.commands

import com.daldatix.collector.commands.parsing.{BackupParser, CollectorParser, InterrogationParser, MonitoringParser}
import com.daldatix.collector.commands.remote.RemoteOperation

import scala.concurrent.duration.FiniteDuration

/**
  * The kind of a command, as given by the `type` key of its metadata.
  */
sealed abstract class CollectorCommandType(val name: String)

object CollectorCommandType {
  case object Interrogation extends CollectorCommandType("interrogation")
  case object Monitoring extends CollectorCommandType("monitoring")
  case object Backup extends CollectorCommandType("backup")
}

/**
  * The metadata section of a command.
  */
sealed trait CollectorCommandMetadata {
  def name: String
  /** What a device's tags must satisfy for the command to run on it. */
  def tagRequirements: TagsRequirement
  def commandType: CollectorCommandType
}

case class CollectorInterrogationCommandMetadata(name: String, description: String, tagRequirements: TagsRequirement)
  extends CollectorCommandMetadata {
  override def commandType: CollectorCommandType = CollectorCommandType.Interrogation
}

/**
  * @param interval        how often the command runs; None runs it once
  * @param resourceCommand true when the command yields the device's resource (CPU / memory) data
  */
case class CollectorMonitoringCommandMetadata(name: String, description: String, tagRequirements: TagsRequirement,
                                              interval: Option[FiniteDuration], resourceCommand: Boolean)
  extends CollectorCommandMetadata {
  override def commandType: CollectorCommandType = CollectorCommandType.Monitoring
}

case class CollectorBackupCommandMetadata(name: String, description: String, tagRequirements: TagsRequirement,
                                          interval: Option[FiniteDuration], resourceCommand: Boolean)
  extends CollectorCommandMetadata {
  override def commandType: CollectorCommandType = CollectorCommandType.Backup
}

/**
  * One step of a command: a remote operation whose output (of type A) goes to the step's parser.
  */
sealed trait CollectorCommandStep[A] {
  def remote: RemoteOperation
  def parser: CollectorParser[A]
}

case class CollectorInterrogationCommandStep[A](remote: RemoteOperation, parser: InterrogationParser[A]) extends CollectorCommandStep[A]

case class CollectorMonitoringCommandStep[A](remote: RemoteOperation, parser: MonitoringParser[A]) extends CollectorCommandStep[A]

case class CollectorBackupCommandStep[A](remote: RemoteOperation, parser: BackupParser[A]) extends CollectorCommandStep[A]

/**
  * A compiled knowledge command: its metadata and its steps, run in order.
  */
sealed trait CollectorCommand {
  def meta: CollectorCommandMetadata
  def steps: Seq[CollectorCommandStep[_]]
}

case class CollectorInterrogationCommand(meta: CollectorInterrogationCommandMetadata,
                                         steps: Seq[CollectorInterrogationCommandStep[_]]) extends CollectorCommand

case class CollectorMonitoringCommand(meta: CollectorMonitoringCommandMetadata,
                                      steps: Seq[CollectorMonitoringCommandStep[_]]) extends CollectorCommand

case class CollectorBackupCommand(meta: CollectorBackupCommandMetadata,
                                  steps: Seq[CollectorBackupCommandStep[_]]) extends CollectorCommand
