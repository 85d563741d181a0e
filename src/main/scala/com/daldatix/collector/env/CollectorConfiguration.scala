/*
 * Builds the collector's configuration from an Environment. The companion's apply reads two
 * knowledge directory paths, the shared server host, port and connection timeout, and the service
 * port from env.config. The case class passes the server and service values on to
 * ServiceConfiguration, together with a fixed identifier string.
 */
package com.daldatix.collector.env

import com.daldatix.utils.common.boot.Environment
import com.daldatix.utils.common.boot.ServiceConfiguration._
import com.daldatix.utils.common.boot.ServiceConfiguration
import com.daldatix.utils.common.boot.config._

import scala.concurrent.duration._

case class CollectorConfiguration(
                                   env: Environment,
                                   knowledgeBasePath: String,
                                   knowledgeOverwritePath: String,
                                   override val serverAddress: String,
                                   override val serverPort: Int,
                                   override val serverConnectionTimeout: FiniteDuration,
                                   override val servicePort: Int) extends ServiceConfiguration(
  "collectorid",
  env,
  serverAddress,
  serverPort,
  serverConnectionTimeout,
  servicePort)

object CollectorConfiguration {
  private val KNOWLEDGE_BASE_PATH_CONFIG = "collector.knowledge.base-directory"
  private val KNOWLEDGE_OVERWRITE_PATH_CONFIG = "collector.knowledge.overwrite-directory"

  /**
   * Each value is read by key in the order of the constructor parameters. The last four keys come
   * from the ServiceConfiguration import.
   */
  def apply(env: Environment): CollectorConfiguration = {
    CollectorConfiguration(
      env,
      env.config.getString(KNOWLEDGE_BASE_PATH_CONFIG),
      env.config.getString(KNOWLEDGE_OVERWRITE_PATH_CONFIG),
      env.config.get[String](DALDATIX_SERVER_HOST),
      env.config.get[Int](DALDATIX_SERVER_PORT),
      env.config.get[FiniteDuration](DALDATIX_SERVER_CONNECTION_TIMEOUT),
      env.config.get[Int](SERVICE_PORT))
  }
}
