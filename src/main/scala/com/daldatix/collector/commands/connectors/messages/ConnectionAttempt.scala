/*
 * Represents the outcome of a connection attempt over a connector protocol, either success with a
 * Connected status or failure with a reason.
 */
package com.daldatix.collector.commands.connectors.messages

import com.daldatix.collector.commands.connectors.ConnectorProtocol

/**
 * Sealed, so matches over the two outcomes below can be checked for exhaustiveness.
 */
sealed trait ConnectionAttempt {
  def protocol: ConnectorProtocol
}

final case class ConnectionEstablished(override val protocol: ConnectorProtocol, status: Connected)
    extends ConnectionAttempt

/**
 * The cause defaults to None, so a failure can carry only a text reason.
 */
final case class ConnectionFailed(override val protocol: ConnectorProtocol, reason: String, cause: Option[Throwable] =
None) extends ConnectionAttempt
