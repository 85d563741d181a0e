/*
 * Models a connector's state for one protocol as a sealed set of four case classes, so matches
 * over them can be checked for exhaustiveness.
 */
package com.daldatix.collector.commands.connectors.messages

import com.daldatix.collector.commands.connectors.ConnectorProtocol

/** State of a connector for a given protocol. */
sealed trait ConnectorStatus {
  def protocol: ConnectorProtocol
}

final case class AttemptingConnection(override val protocol: ConnectorProtocol) extends ConnectorStatus
/**
 * Only this state carries connection counts, split into available and busy.
 */
final case class Connected(
  override val protocol: ConnectorProtocol,
  availableConnections: Int,
  busyConnections: Int
) extends ConnectorStatus
final case class Disconnected(override val protocol: ConnectorProtocol) extends ConnectorStatus
final case class Disconnecting(override val protocol: ConnectorProtocol) extends ConnectorStatus
