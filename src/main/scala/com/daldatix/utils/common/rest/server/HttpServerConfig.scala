/*
 * Holds the host and port the HTTP server binds to, read from the rest-api.http keys of a
 * configuration.
 */
package com.daldatix.utils.common.rest.server

import com.daldatix.utils.common.boot.config.TypesafeConfiguration

case class HttpServerConfig(host: String, port: Int)

object HttpServerConfig {
	def fromConfig(conf: TypesafeConfiguration): HttpServerConfig = {
		val host = conf getString "rest-api.http.host"
		val port = conf getInt "rest-api.http.port"

		HttpServerConfig(host, port)
	}
}
