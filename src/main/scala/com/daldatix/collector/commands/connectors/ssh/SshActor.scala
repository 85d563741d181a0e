/*
 * Wraps one SSH client in an Akka actor that switches between a disconnected and a connected
 * behaviour. Connect builds the client through the factory, stores it, and replies with its
 * available and busy connection counts. In the connected behaviour, Execute fills the operation
 * template from dynamic variables and tags, runs it on the client, times it, and replies with
 * success or failure. Disconnect closes the client and returns to the disconnected behaviour, and
 * the client is also closed when the actor stops.
 */
package com.daldatix.collector.commands.connectors.ssh

import akka.actor.Props
import com.daldatix.apidata.collector.clients._
import com.daldatix.collector.commands.connectors.ConnectorProtocol
import com.daldatix.collector.commands.connectors.messages._
import com.daldatix.collector.commands.connectors.ssh.SshActor.{ SshConnectionDetails, SshProtocol }
import com.daldatix.collector.commands.remote.SshOperation
import com.daldatix.utils.common.StringHelper
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.concurrent.ExecutionContextExecutor
import scala.concurrent.duration._
import scala.util.{ Failure, Success }

class SshActor(sshConfiguration: SshConfiguration)(implicit val metricMeasurer: MetricMeasurer)
		extends InstrumentedActor with UnhandledMessageListener {
	implicit private val ec: ExecutionContextExecutor = context.dispatcher

	private val clientFactory: ConnectorSshClientFactory = new ConnectorSshClientFactory(sshConfiguration)
	/**
	 * Null until a Connect succeeds and set back to null on Disconnect. The connected behaviour
	 * reads it without a null check, relying on the state switch.
	 */
	private var client: ConnectorSshClient = _

	override def preStart(): Unit = {
		super.preStart()

		setStateName("disconnected")
	}

	override def postStop(): Unit = {
		// Option covers the null left when the actor stops before connecting or after a
		// Disconnect.
		Option(client).foreach(_.disconnect())

		super.postStop()
	}

	override def receive: Receive = disconnected

	private def disconnected: Receive = {
		//
		// Connect
		//
		case Connect(host, hostNickname, SshConnectionDetails(credentials)) =>
			log.info("SshActor connecting")

			// Connect returns a Try synchronously, so the actor blocks here until the connection
			// attempt ends.
			clientFactory.connect(host, hostNickname, credentials) match {
				case Success(newClient) =>
					log.info("SshActor connected")
					client = newClient

					changeState(connected, "connected")

					sender ! ConnectionEstablished(SshProtocol,
						Connected(SshProtocol,
							newClient.availableConnections(),
							newClient.busyConnections()))

				case Failure(e) =>
					sender ! ConnectionFailed(SshProtocol, s"Failed to connect to $hostNickname ($host)", Some(e))
			}

		//
		// Execute
		//
		case Execute(SshOperation(command), commandName, dynamicVariables, tags) =>
			// While disconnected, Execute fails at once with zero duration and never touches the
			// client.
			sender ! ConnectorExecutionFailed(
				SshProtocol,
				commandName,
				dynamicVariables,
				Duration.Zero,
				"Connector is disconnected")

		//
		// Status/Disconnect
		//
		case GetStatus | Disconnect =>
			sender ! Disconnected(SshProtocol)
	}

	private def connected: Receive = {
		//
		// Connect
		//
		case Connect(host, hostNickname, SshConnectionDetails(credentials)) =>
			sender ! ConnectionFailed(SshProtocol, "Already connected")

		//
		// Execute
		//
		case Execute(SshOperation(operation), commandName, dynamicVariables, tags) =>
			// Each command name gets its own timer, keyed as "ssh-operation:" plus the command
			// name.
			val timer = findTimer("ssh-operation:" + commandName).time()

			val result = for {
				// If formatting fails, the for-comprehension short-circuits, so the client is
				// never called and the reply is a failure.
				command <- StringHelper.format(operation, dynamicVariables ++ tags)
				result <- client.execute(command)
			} yield {
				result
			}

			// Zero is reported when the timer yields no duration.
			val duration = timer.stop().getOrElse { 0.seconds }

			sender ! (result match {
				case Success(output) =>
					ConnectorExecutionSucceeded(
						SshProtocol,
						commandName,
						dynamicVariables,
						duration,
						output)

				case Failure(e) =>
					ConnectorExecutionFailed(
						SshProtocol,
						commandName,
						dynamicVariables,
						duration,
						"Failed to execute operation",
						Some(e))
			})

		//
		// Status/Disconnect
		//
		case GetStatus =>
			sender ! Connected(SshProtocol,
				client.availableConnections(),
				client.busyConnections())

		case Disconnect =>
			// The client is closed and cleared before the state switch, so later messages are
			// handled by the disconnected behaviour.
			client.disconnect()
			client = null

			changeState(disconnected, "disconnected")

			sender ! Disconnected(SshProtocol)
	}
}

object SshActor {
	def props(sshConfiguration: SshConfiguration)(implicit metricMeasurer: MetricMeasurer): Props =
		// Runs on the blocking-io dispatcher because both connect and execute block the actor's
		// thread.
		Props(new SshActor(sshConfiguration)).withDispatcher("akka.blocking-io-dispatcher")

	object SshProtocol extends ConnectorProtocol {
		override val name: String = "ssh"
	}

	//
	// Connect protocol
	//
	// Details for connecting to a device using the provided SSH credentials
	case class SshConnectionDetails(credentials: Set[SshCredentials]) extends ConnectionDetails {
		override val protocol: ConnectorProtocol = SshProtocol
	}
}
