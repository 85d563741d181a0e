/*
 * Reads a boolean flag from configuration and returns the caller's default when the key is absent.
 * The class binds one configuration for repeated lookups.
 */
package com.daldatix.utils.common.boot

import com.daldatix.utils.common.boot.config.TypesafeConfiguration

object FeatureFlag {

	def isEnabled(configuration: TypesafeConfiguration, name: String, default: Boolean = false): Boolean = {
		configuration.has(name) match {
			case true => configuration.getBoolean(name)
			case false => default
		}
	}

}

class FeatureFlag(configurationManager: TypesafeConfiguration) {

	def isEnabled(name: String, default: Boolean = false): Boolean = {
		FeatureFlag.isEnabled(configurationManager, name, default)
	}
}
