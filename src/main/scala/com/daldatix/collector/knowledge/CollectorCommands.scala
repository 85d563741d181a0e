package com.daldatix.collector.knowledge

import com.daldatix.collector.commands.{CollectorBackupCommand, CollectorCommand, CollectorCommandType}

/**
 * Implements Knowledge about [[CollectorCommand]]
 *
 * @param commands entries as [[CollectorCommand]]
 */
class CollectorCommands(commands: Set[CollectorCommand]) {

	/**
	 * A generic method for querying collector commands
	 *
	 * @param criteria the [[CollectorCommand]]'s criteria
	 * @return a set of [[CollectorCommand]]
	 */
	def query(criteria: KbQueryCriteria): Set[CollectorCommand] = {
		// Returns an empty set when no command matches the criteria.
		commands.filter(criteria.matches)
	}

	/**
	 * Fetches collector interrogation commands from KB
	 *
	 * @param tags device tags
	 * @return a set of [[CollectorCommand]]
	 */
	def getInterrogation(tags: Map[String, String]): Set[CollectorCommand] = {
		commands.filter(command =>
				new And(
						new KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Interrogation),
						new KbTagsQueryCriteria(tags)
				).matches(command)
		)
	}

	/**
	 * Fetches collector monitoring commands from KB
	 *
	 * @param tags            device tags
	 * @param resourceCommand true if command is a resource related command
	 * @return a set of [[CollectorCommand]]
	 */
	def getMonitoring(tags: Map[String, String], resourceCommand: Boolean = false): Set[CollectorCommand] = {
		resourceCommand match {
			// Adds the resource criterion, so only resource-related monitoring commands are
			// returned.
			case true =>
				commands.filter(command =>
						new And(
								new KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Monitoring),
								new KbTagsQueryCriteria(tags),
								KbResourceCommandQueryCriteria
						).matches(command)
				)
			// This branch applies no resource criterion, so resource and non-resource monitoring
			// commands are both returned.
			case false =>
				commands.filter(command =>
						new And(
								new KbCollectorCommandTypeQueryCriteria(CollectorCommandType.Monitoring),
								new KbTagsQueryCriteria(tags)
						).matches(command)
				)
		}
	}

	/**
	 * Fetches collector backup commands from KB
	 *
	 * @param tags device tags
	 * @return a set of [[CollectorBackupCommand]]
	 */
	def getBackup(tags: Map[String, String]): Set[CollectorBackupCommand] = {
		val criteria = new KbTagsQueryCriteria(tags)
		// Selection is by runtime class rather than a command-type criterion; only tags are
		// checked on the backup commands.
		commands.collect {
			case c: CollectorBackupCommand if criteria.matches(c) => c
		}
	}

}
