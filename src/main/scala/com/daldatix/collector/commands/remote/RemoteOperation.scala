package com.daldatix.collector.commands.remote

import com.daldatix.collector.commands.connectors.ConnectorProtocol

/**
  * Base trait for operations on remote devices (e.g. SSH/HTTP)
  */
trait RemoteOperation {
  def protocol: ConnectorProtocol

  /**
   * Tags this operation requires, as key to value; the HTTP and SSH operations map their protocol's
   * name to "true", a copy operation requires none.
   */
  def requiredTags: Map[String, String]
}
