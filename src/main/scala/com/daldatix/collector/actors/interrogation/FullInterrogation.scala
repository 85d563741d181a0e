package com.daldatix.collector.actors.interrogation

import com.daldatix.apidata.metrics.GlobalTags
import com.daldatix.collector.GenericFailure

/**
 * Strategy that flags interrogation as success only when all required global tags are set
 */
object FullInterrogation extends InterrogationStrategy {
	override def isSuccess(tags: Map[String, String]): InterrogationDeterminer = {
		// Only key presence is checked, so extra tags are ignored and an empty value still counts
		// as set.
		val missingTags = GlobalTags.requiredTagsToInterrogationSuccess -- tags.keySet
		if (missingTags.isEmpty) InterrogationSuccess
		else InterrogationFailure(GenericFailure(s"Missing required tags: ${missingTags.mkString(", ")}"))
	}
}
