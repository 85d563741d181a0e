package com.daldatix.collector.actors.interrogation

/**
 * Defines when an interrogation of a device counts as successful
 */
trait InterrogationStrategy {
	/**
	 * Decides from a device's tags, keyed by name, whether interrogation succeeded.
	 */
	def isSuccess(tags: Map[String, String]): InterrogationDeterminer
}
