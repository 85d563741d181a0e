package com.daldatix.collector.knowledge

import com.daldatix.collector.commands.{CollectorBackupCommandMetadata, CollectorCommand, CollectorCommandType, CollectorMonitoringCommandMetadata}

/**
  * A condition that selects commands of the knowledge base.
  */
trait KbQueryCriteria {
  def matches(command: CollectorCommand): Boolean
}

/**
  * All the criteria match.
  */
class And(criteria: KbQueryCriteria*) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = criteria.forall(_.matches(command))
}

/**
  * The command can run on a device with these tags: its tag requirements match them, and every step's
  * remote operation finds the tags it needs (e.g. `ssh -> true` once an SSH connection was made).
  */
class KbTagsQueryCriteria(tags: Map[String, String]) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean =
    command.meta.tagRequirements.matches(tags) &&
      command.steps.forall(_.remote.requiredTags.forall { case (key, value) => tags.get(key).contains(value) })
}

class KbCollectorCommandTypeQueryCriteria(commandType: CollectorCommandType) extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = command.meta.commandType == commandType
}

/**
  * Commands that yield the device's resource data.
  */
object KbResourceCommandQueryCriteria extends KbQueryCriteria {
  override def matches(command: CollectorCommand): Boolean = command.meta match {
    case meta: CollectorMonitoringCommandMetadata => meta.resourceCommand
    case meta: CollectorBackupCommandMetadata => meta.resourceCommand
    case _ => false
  }
}
