package com.daldatix.collector.commands.remote

import com.daldatix.collector.commands.connectors.ConnectorProtocol

/**
  * Base trait for operations on remote devices (e.g. SSH/HTTP)
  */
trait RemoteOperation {
  def protocol: ConnectorProtocol

  /**
   * Tags this operation requires, as key to value; both implementations map their protocol's name
   * to "true".
   */
  def requiredTags: Map[String, String]
}
