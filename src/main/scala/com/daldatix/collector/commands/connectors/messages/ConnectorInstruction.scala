/*
 * Defines the sealed set of connector instructions (connect, disconnect, status query, execute),
 * so pattern matches over them can be checked for exhaustiveness, plus the connection details a
 * Connect carries.
 */
package com.daldatix.collector.commands.connectors.messages

import com.daldatix.collector.commands.connectors.ConnectorProtocol
import com.daldatix.collector.commands.remote.RemoteOperation

/** Messages specific to interacting with connectors */
sealed trait ConnectorInstruction

case object Disconnect extends ConnectorInstruction

final case class Connect(host: String, hostNickname: String, details: ConnectionDetails) extends ConnectorInstruction

object GetStatus extends ConnectorInstruction

final case class Execute(operation: RemoteOperation, commandName: String, dynamicVariables: Map[String, String], tags: Map[String, String]) extends ConnectorInstruction

/**
  * Describes connection details given to the connector.
  */
trait ConnectionDetails {
  /**
   * Every ConnectionDetails implementation must report the protocol its details belong to.
   */
  def protocol: ConnectorProtocol
}
