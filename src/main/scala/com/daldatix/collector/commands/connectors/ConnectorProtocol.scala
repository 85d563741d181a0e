/*
 * Declares the name that every connector protocol must supply.
 */
package com.daldatix.collector.commands.connectors

trait ConnectorProtocol {
  def name: String
}
