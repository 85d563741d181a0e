/*
 * Starts one connector each for SSH, HTTP and copy, fetches the host's connection details from the
 * credentials manager, then asks each requested protocol's connector to connect and splits the
 * outcomes into succeeded and failed maps. Control runs from start through getDetails, then
 * connect, then handleFailures, all sharing the connectors map built at the start. If fetching
 * details fails, every created connector is stopped and the returned future fails. Otherwise,
 * connectors that were not requested, have no details or failed to connect are stopped.
 */
package com.daldatix.collector.commands.connectors

import akka.actor.ActorRefFactory
import com.daldatix.collector.actors.credentials.CredentialsManager
import com.daldatix.collector.commands.connectors.copy.CopyActor
import com.daldatix.collector.commands.connectors.http.HttpActor
import com.daldatix.collector.commands.connectors.messages._
import com.daldatix.collector.commands.connectors.ssh.SshActor
import com.daldatix.collector.commands.connectors.ConnectorsStarter.ConnectionAttempts

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Failure

class ConnectorsStarter(credentialsManager: CredentialsManager, connectorsFactory: ConnectorsFactory) {

  /**
    * Starts the connector actors and connects them to the host, returns the successful and failed connections per protocol.
    */
  def start(host: String, hostNickname: String, protocols: Set[ConnectorProtocol], parameters: ConnectorsConfigurationParameters,
            context: ActorRefFactory): Future[ConnectorsStarted] = {

    implicit val ec = context.dispatcher

    // All three protocol connectors are created whatever was requested; handleFailures stops the
    // unrequested ones afterwards.
    val connectors = connectorsFactory.create(parameters, context, Set(SshActor.SshProtocol, HttpActor.HttpProtocol, CopyActor.CopyProtocol), overrideSSHTimeout = true)

    for {
      // andThen only stops the connectors as a side effect and leaves the original failure in the
      // returned future.
      protocolToDetails <- getDetails(host).andThen { case Failure(_) => connectors.values.foreach(_.stop) }
      connectionAttempts <- connect(protocols, host, hostNickname, connectors, protocolToDetails)
    } yield {
      val succeeded = connectionAttempts.attempts.collect {
        // Only established connections carrying a Connected reply are collected; every other
        // attempt kind is left to handleFailures.
        case ConnectionEstablished(protocol, Connected(_, maxConnections, _)) => protocol -> SuccessfulConnection(connectors(protocol), maxConnections)
      }.toMap

      val failed = handleFailures(protocols, connectors, protocolToDetails, connectionAttempts.attempts)

      ConnectorsStarted(succeeded, failed)
    }
  }

  private def getDetails(host: String)(implicit ec: ExecutionContext): Future[Map[ConnectorProtocol, ConnectionDetails]] =
    credentialsManager.getDetails(host).ask()(1.minute).map { detailsSet =>
      // If several details share a protocol, only the head of that group is kept.
      detailsSet.details.groupBy(_.protocol).mapValues(_.head)
    }

  private def connect(protocols: Set[ConnectorProtocol], host: String, hostNickname: String,
                      connectors: Map[ConnectorProtocol, ConnectorRef], protocolToDetails: Map[ConnectorProtocol, ConnectionDetails])
                     (implicit ec: ExecutionContext): Future[ConnectionAttempts] = {

    val futureAttempts =
      for {
        // A protocol with no connector or no details yields no attempt; handleFailures reports it
        // instead.
        protocol <- protocols
        connector <- connectors.get(protocol)
        details <- protocolToDetails.get(protocol)
      } yield connector.connect(host, hostNickname, details).ask()(3.minutes).recover[ConnectionAttempt] {
        case exception => ConnectionFailed(protocol, "Future ask failed", Some(exception))
      }

    Future.sequence(futureAttempts).map(ConnectionAttempts)
  }

  private def handleFailures(protocols: Set[ConnectorProtocol], connectors: Map[ConnectorProtocol, ConnectorRef],
                             protocolToDetails: Map[ConnectorProtocol, ConnectionDetails], connectionAttempts: Iterable[ConnectionAttempt]) = {
    connectors.filterKeys(!protocols.contains(_)).values.foreach(_.stop)
    connectors.filterKeys(!protocolToDetails.keySet.contains(_)).values.foreach(_.stop)

    val protocolsWithoutConnector = protocols.filterNot(connectors.contains).map { protocol =>
      protocol -> ConnectionFailed(protocol, "No connector available")
    }.toMap

    val protocolsWithoutDetails = protocols.filterNot(protocolToDetails.contains).map { protocol =>
      protocol -> ConnectionFailed(protocol, "No connection details found")
    }.toMap

    val failedConnections: Map[ConnectorProtocol, ConnectionFailed] = connectionAttempts.collect {
      case attempt: ConnectionFailed =>
        // Each attempt comes from a protocol found in connectors, so this lookup succeeds.
        connectors(attempt.protocol).stop
        attempt.protocol -> attempt
    }.toMap

    // Later maps win on duplicate keys, so a protocol lacking both details and a connector is
    // reported as "No connector available".
    protocolsWithoutDetails ++ protocolsWithoutConnector ++ failedConnections
  }
}

object ConnectorsStarter {

  private final case class ConnectionAttempts(attempts: Iterable[ConnectionAttempt])

}

/**
  * Holds all the connectors for the device, whether or not they managed to successfully connect.
  */
final case class ConnectorsStarted(succeeded: Map[ConnectorProtocol, SuccessfulConnection], failed: Map[ConnectorProtocol, ConnectionFailed])

final case class SuccessfulConnection(connector: ConnectorRef, maxConnections: Int)
