/*
 * Builds service settings from the environment's config. The companion reads the server host,
 * port, connection timeout and service port at construction. The service id and the host IP are
 * computed lazily on first access. The id is a random UUID kept in a file under the conf
 * directory; the file and its directory are created on the first read and reused afterwards.
 */
package com.daldatix.utils.common.boot

import java.io.File

import scala.concurrent.duration.FiniteDuration

object ServiceConfiguration {

	val DALDATIX_SERVER_HOST = "daldatix.rest-server.address"
	val DALDATIX_SERVER_PORT = "daldatix.rest-server.port"
	val DALDATIX_SERVER_CONNECTION_TIMEOUT = "daldatix.rest-server.connection-timeout"
	val SERVICE_PORT = "rest-api.http.port"

	def apply(serviceConfigFileName: String,
		serviceEnv: Environment): ServiceConfiguration = {

		val serverAddress = serviceEnv.config.getString(DALDATIX_SERVER_HOST)
		val serverPort = serviceEnv.config.getInt(DALDATIX_SERVER_PORT)
		val serverConnectionTimeout = serviceEnv.config.getDuration(DALDATIX_SERVER_CONNECTION_TIMEOUT)
		val servicePort = serviceEnv.config.getInt(SERVICE_PORT)
		new ServiceConfiguration(serviceConfigFileName, serviceEnv, serverAddress, serverPort, serverConnectionTimeout, servicePort)
	}

}

class ServiceConfiguration(serviceConfigFileName: String,
	val serviceEnv: Environment,
	val serverAddress: String,
	val serverPort: Int,
	val serverConnectionTimeout: FiniteDuration,
	val servicePort: Int) {

	lazy val serviceId = readServiceConfiguration()
	lazy val ipAddress = getHostIpAddress()

	private def getHostIpAddress(): String = {
		// Gives the address that the local host name resolves to, which may be a loopback address
		// on some machines.
		java.net.InetAddress.getLocalHost().getHostAddress()
	}

	private def readServiceConfiguration(): String = {
		// Read from file
		val serviceConfigDir = serviceEnv.confDirectory
		val serviceConfigFile = new File(serviceConfigDir, serviceConfigFileName)

		if (!serviceConfigFile.exists) {
			// Make sure directory exists
			if (!serviceConfigDir.exists()) {
				serviceConfigDir.mkdirs()
			}

			// Create config file
			generateServiceIdFile(serviceConfigFile)
		}

		// Read actual file
		val source = scala.io.Source.fromFile(serviceConfigFile)
		// Joins lines with no separator, so a file holding the id plus a trailing newline still
		// yields the bare id.
		try source.getLines().mkString finally source.close()
	}

	private def generateServiceIdFile(file: File) = {
		// Generate new service id
		val pw = new java.io.PrintWriter(file)
		// Writes the 36-character UUID text with no newline, which the reader then returns
		// unchanged.
		pw.write(java.util.UUID.randomUUID.toString)
		pw.close
	}
}
