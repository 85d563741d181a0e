package com.daldatix.collector.commands.connectors.messages

import com.daldatix.collector.commands.connectors.ConnectorProtocol

import scala.concurrent.duration.FiniteDuration

/**
  * Describes the result of an execution of a CollectionCommand with a Connector.
  */
sealed trait ConnectorExecutionResult {
    /**
     * Every result, success or failure, carries the protocol, command name, variables and
     * duration, so callers can log or time a run without matching on the subtype. Sealed: the two
     * case classes in this file are the only results.
     */
    def protocol: ConnectorProtocol
    def commandName: String
    def dynamicVariables: Map[String, String]
    /**
     * A FiniteDuration, so this is always a bounded time, even for a failure.
     */
    def duration: FiniteDuration
}

/**
  * The execution of a command yielded a connector result.
  *
  * @param protocol the protocol with which the command was run.
  * @param commandName the name of the command that was run.
  * @param duration the amount of time it took the command to run.
  * @param result the connector result of the command.
  */
case class ConnectorExecutionSucceeded[T](protocol: ConnectorProtocol, commandName: String, dynamicVariables: Map[String, String], duration: FiniteDuration, result: T) extends ConnectorExecutionResult

/**
  * Represents the failure to run a CollectionCommand with a connector.
  *
  * @param protocol the protocol being used when the failure occured.
  * @param commandName the name of the command that was trying to be run.
  * @param duration the amount of time it took the command to fail.
  * @param reason a human readable failure description.
  * @param cause the original Throwable, if any, that caused the command to fail.
  */
final case class ConnectorExecutionFailed(protocol: ConnectorProtocol, commandName: String, dynamicVariables: Map[String, String], duration: FiniteDuration, reason: String, cause: Option[Throwable] = None) extends ConnectorExecutionResult
