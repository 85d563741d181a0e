package com.daldatix.collector.actors.interrogation

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.actors.Interrogator

/**
 * Strategy that flags interrogation as success once the device was reached over any protocol
 */
object BasicInterrogation extends InterrogationStrategy {
	override def isSuccess(tags: Map[String, String]): InterrogationDeterminer = {
		// The interrogator sets a tag named after each protocol it connected with.
		if (Interrogator.PROTOCOLS.exists(protocol => tags.contains(protocol.name))) InterrogationSuccess
		else InterrogationFailure(GenericFailure("No connection to the device was established"))
	}
}
