/*
 * Wraps a connector actor in typed calls. Each method sends one connector message through
 * withResponse and returns a sender typed by the reply that message expects: ConnectionAttempt for
 * Connect, Disconnected for Disconnect, ConnectorExecutionResult for Execute and ConnectorStatus
 * for GetStatus. The protocol is kept as a public field beside the delegate actor.
 */
package com.daldatix.collector.commands.connectors

import akka.actor.ActorRef
import com.daldatix.collector.commands.connectors.messages._
import com.daldatix.collector.commands.remote.RemoteOperation
import com.daldatix.utils.common.akka.{CustomActorRef, ResponsiveCustomActorRefSender}

class ConnectorRef(val protocol: ConnectorProtocol, protected val delegate: ActorRef) extends CustomActorRef {
	def connect(host: String, hostNickname: String, details: ConnectionDetails): ResponsiveCustomActorRefSender[ConnectionAttempt] = withResponse[ConnectionAttempt](Connect(host, hostNickname, details))
	def disconnect(): ResponsiveCustomActorRefSender[Disconnected] = withResponse[Disconnected](Disconnect)
	/**
	 * This form only builds an Execute message and passes it to the overload below, so both forms
	 * send the same message.
	 */
	def execute(operation: RemoteOperation, commandName: String, dynamicVariables: Map[String, String],
	            tags: Map[String, String]): ResponsiveCustomActorRefSender[ConnectorExecutionResult] = execute(Execute(operation, commandName, dynamicVariables, tags))
	def execute(operation: Execute): ResponsiveCustomActorRefSender[ConnectorExecutionResult] = withResponse[ConnectorExecutionResult](operation)
	def getStatus(): ResponsiveCustomActorRefSender[ConnectorStatus] = withResponse[ConnectorStatus](GetStatus)
}
