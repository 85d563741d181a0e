/*
 * Drops every character the pattern rejects, so "a b/c" becomes "abc".
 */
package com.daldatix.utils.common.actors

object ActorHelper {
	private val ACTOR_NAME_VALIDATION_PATTERN = """([-\w:@&=+,.!~*'_;])""".r

	def validateName(name: String) = (ACTOR_NAME_VALIDATION_PATTERN findAllMatchIn name).mkString("")
}
