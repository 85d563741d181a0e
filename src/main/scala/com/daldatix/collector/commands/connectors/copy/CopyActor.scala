/*
 * An actor that owns one SSH file-copy client and moves it through four states: disconnected,
 * connecting, connected and disconnecting. Connect builds a client and pipes the connect result
 * back to the actor itself, and Disconnect does the same with the disconnect result; each state
 * keeps the senders waiting on that result so each gets a reply. While connected, Execute messages
 * run copies as futures, capped at the configured concurrency level by a shared atomic counter
 * that each future decrements when it completes. The companion supplies Props on a blocking-IO
 * dispatcher, plus the protocol marker and connection-details type.
 */
package com.daldatix.collector.commands.connectors.copy

import java.net.URI
import java.nio.file.{Path, Paths}
import java.util.concurrent.atomic.AtomicInteger

import akka.actor.{ActorRef, Props}
import akka.pattern.pipe
import com.daldatix.apidata.collector.clients.SshCredentials
import com.daldatix.collector.commands.connectors.ConnectorProtocol
import com.daldatix.collector.commands.connectors.copy.CopyActor.{CopyConnectionDetails, CopyProtocol}
import com.daldatix.collector.commands.connectors.messages._
import com.daldatix.collector.commands.connectors.ssh.SshConfiguration
import com.daldatix.collector.commands.remote.DesignatedCopyOperation
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.instrument.measures.metrics.Timer

import scala.concurrent.duration.{Duration, DurationInt, FiniteDuration}
import scala.concurrent.{ExecutionContext, Future}

class CopyActor(sshConfiguration: SshConfiguration, sshCopyClientBuilder: SshFileCopyClient.SshFileCopyClientBuilder)
               (implicit val metricMeasurer: MetricMeasurer)
  extends InstrumentedActor with UnhandledMessageListener {

  implicit val ec: ExecutionContext = context.dispatcher
  /**
   * Null until the first Connect in the disconnected state, which builds a new client and
   * overwrites any earlier one.
   */
  var copyClient: SshFileCopyClient = _

  override def preStart(): Unit = {
    super.preStart()
    setStateName("disconnected")
  }

  override def postStop(): Unit = {
    super.postStop()
    // The Option wrapper covers an actor stopped before any Connect, when the client is still
    // null.
    Option(copyClient).foreach(_.disconnect())
  }

  override def receive: Receive = disconnected

  def disconnected: Receive = {
    case Connect(host, _, CopyConnectionDetails(sshCredentials)) =>
      log.info(s"connecting to host: $host")
      copyClient = sshCopyClientBuilder(host, sshConfiguration.sshPort, ec)
      // The connect result returns as a status message to the connecting state;
      // establishConnection turns a failed future into CopyClientConnectionFailure, so that state
      // is always left.
      establishConnection(sshCredentials) pipeTo self
      changeState(connecting(replyTo = Set(sender())), "connecting")
      // A fresh client starts with no running copies, so the busy count reported by GetStatus
      // starts at zero.
      inUseConnections.set(0)

    case execInstruction@Execute(_, _, _, _) =>
      log.warning("received execute operation request while disconnected!")
      sender ! replyExecutionError(execInstruction, "unable to execute operation while disconnected!")

    case GetStatus | Disconnect =>
      sender ! Disconnected(CopyProtocol)

    case other => unhandled("Received a request of unknown type")
  }

  def connecting(replyTo: Set[ActorRef]): Receive = {
    case Connect(host, _, _) =>
      // A second Connect for the same host joins the waiting set and gets the shared outcome; a
      // different host is refused without disturbing the attempt in progress.
      if (host == copyClient.host) // already attempting to connect to requested client.
        changeState(connecting(replyTo = replyTo + sender()), "connecting")
      else {
        sender() ! replyConnectionFailure("already connecting to different host")
      }

    case SshFileCopyClient.CopyClientConnected => {
      log.info("successfully connected")
      changeState(connected, "connected")
      replyTo.foreach(_ ! replyConnectionEstablished)
    }

    case SshFileCopyClient.CopyClientConnectionFailure(message, cause) =>
      changeState(disconnected, "disconnected")
      replyTo.foreach(_ ! replyConnectionFailure(message, cause))

    case execInstruction@Execute(_, _, _, _) =>
      log.warning("received execute operation request while connection establishment!")
      sender ! replyExecutionError(execInstruction, "unable to execute operation while connection establishment!")

    case GetStatus =>
      sender ! AttemptingConnection(CopyProtocol)

    case Disconnect =>
      // Waiting connectors are told of failure now, because the disconnecting state ignores the
      // connect result when it finally arrives.
      replyTo.foreach(_ ! replyConnectionFailure("disconnected before the connection was established"))
      changeState(disconnecting(replyTo = Set(sender())), "disconnecting")
      disconnect() pipeTo self
    case other => unhandled("Received a request of unknown type")
  }

  // number of copy operations currently running on the client
  val inUseConnections = new AtomicInteger(0)

  def connected: Receive = {
    case Connect(host, _, _) =>
      sender() ! {
        if (host == copyClient.host) replyConnectionEstablished else replyConnectionFailure("already connected to different host")
      }
    // This guard must stay ahead of the copy case so it is checked first. With concurrencyLevel 4
    // and four copies running, the fifth Execute is refused at once. The counter is atomic because
    // the decrement runs on a future thread, not in the actor.
    case exec: Execute if inUseConnections.get >= sshConfiguration.concurrencyLevel =>
      log.info(s"rejecting execute message '$exec', all available '${sshConfiguration.concurrencyLevel}'connections are in use")
      sender() ! replyExecutionError(exec, "no available connections", None)
    case execute@Execute(DesignatedCopyOperation(protocol, entries, target), command, vars, _) =>
      log.debug(s"received copy execution request $execute")
      // The timer name uses "none" when no protocol is given; for example command backup gives
      // "copy-operation:none:backup".
      val timer: Timer = findTimer(s"copy-operation:${protocol.getOrElse("none")}:$command").time()
      inUseConnections.incrementAndGet()
      (copyClient.copy(entries, Paths.get(target), vars, protocol) map { copied =>
        // The elapsed time falls back to zero when the timer yields no duration.
        ConnectorExecutionSucceeded(CopyProtocol, command, vars, timer.stop().getOrElse(0.seconds), asRawToUri(copied))
      } recover {
        // A failed copy becomes a ConnectorExecutionFailed reply, so the sender gets a result
        // message, not a failed future.
        case e => replyExecutionError(execute, s"Failed to execute $protocol copy operation for ${copyClient.host}:${copyClient.port}", timer.stop(), Some(e))
      }
        andThen {
        // andThen runs after both success and recovered failure, so each increment above is
        // matched by one decrement.
        case _ => inUseConnections.decrementAndGet()
      }) pipeTo sender

    case GetStatus =>
      sender() ! replyConnected
    case Disconnect =>
      // Copies still running are not awaited; their futures reply to their own senders whenever
      // they finish.
      changeState(disconnecting(replyTo = Set(sender())), "disconnecting")
      disconnect() pipeTo self
    case other => unhandled("Received a request of unknown type")
  }

  def disconnecting(replyTo: Set[ActorRef]): Receive = {
    case Connect(_, _, _) =>
      sender() ! ConnectionFailed(CopyProtocol, "client during disconnection")

    // The result of a connect attempt that the Disconnect cut short does not end disconnecting.
    case status @ (SshFileCopyClient.CopyClientConnected | SshFileCopyClient.CopyClientConnectionFailure(_, _)) =>
      log.debug(s"ignoring '$status' while disconnecting")

    // Any disconnect status ends disconnecting, a failed one included. Each sender waiting on the
    // disconnect gets one Disconnected reply.
    case status: SshFileCopyClient.ClientConnectionStatus =>
      status match {
        case SshFileCopyClient.CopyClientDisconnected => log.info("successfully disconnected")
        case SshFileCopyClient.CopyClientDisconnectionFailure(message, cause) =>
          log.warning("failed to disconnect from client" + message, cause)
        case other => log.debug(s"ignoring '$other' while disconnecting")
      }
      changeState(disconnected, "disconnected")
      replyTo.foreach(_ ! Disconnected(CopyProtocol))

    case execInstruction@Execute(_, _, _, _) =>
      log.warning("received execute operation request during disconnection")
      sender ! replyExecutionError(execInstruction, "unable to execute operation during disconnection!")

    case GetStatus =>
      sender ! Disconnecting(CopyProtocol)

    case Disconnect =>
      log.debug("ignoring disconnect message during disconnection..")
      // A repeated Disconnect adds its sender to the waiting set, so it also gets a Disconnected
      // reply when the disconnect finishes.
      changeState(disconnecting(replyTo = replyTo + sender()), "disconnecting")
    case other => unhandled("Received a request of unknown type")
  }

  /**
   * Keys are the remote paths as text; values are the local destinations as file URIs.
   */
  private def asRawToUri(col: Map[Path, Path]): Map[String, URI] = col.map { case (remote, destination) => (remote.toString, destination.toUri) }

  /**
   * Maps any exception from connect into a failure status, so the piped future always yields a
   * status message.
   */
  private def establishConnection(sshCredentials: Set[SshCredentials]): Future[SshFileCopyClient.ClientConnectionStatus] =
    copyClient.connect(sshCredentials) recover {
      case th: Throwable => SshFileCopyClient.CopyClientConnectionFailure("Failed to connect with error:", Some(th))
    }

  private def disconnect(): Future[SshFileCopyClient.ClientConnectionStatus] =
    copyClient.disconnect() recover {
      case th: Throwable => SshFileCopyClient.CopyClientDisconnectionFailure("Failed to disconnect with error:", Some(th))
    }

  private def replyConnected: Connected = {
    val inUse = inUseConnections.get()
    // Available slots are the concurrency level minus running copies; a level of 4 with 1 copy
    // running reports 3 available and 1 busy.
    Connected(CopyProtocol, availableConnections = sshConfiguration.concurrencyLevel - inUse, busyConnections = inUse)
  }

  private def replyConnectionEstablished: ConnectionEstablished = ConnectionEstablished(CopyProtocol, replyConnected)

  private def replyConnectionFailure(message: String, cause: Option[Throwable] = None): ConnectionAttempt = ConnectionFailed(CopyProtocol, message, cause)

  /**
   * With no elapsed time given, the failure reports a zero duration.
   */
  private def replyExecutionError(execInstruction: Execute, message: String, elapsed: Option[FiniteDuration] = None, cause: Option[Throwable] = None): ConnectorExecutionResult =
    ConnectorExecutionFailed(CopyProtocol, execInstruction.commandName, execInstruction.dynamicVariables, elapsed.getOrElse(Duration.Zero), message, cause)
}

object CopyActor {
  def props(sshConfiguration: SshConfiguration, sshCopyClientBuilder: SshFileCopyClient.SshFileCopyClientBuilder)(implicit metricMeasurer: MetricMeasurer): Props = {
    // The actor runs on the blocking-IO dispatcher, whose ExecutionContext also runs the client's
    // futures through the ec field.
    Props(new CopyActor(sshConfiguration, sshCopyClientBuilder)).withDispatcher("akka.blocking-io-dispatcher")
  }

  /**
   * Only a Connect carrying these details starts a connection from the disconnected state; any
   * other Connect there goes to unhandled.
   */
  case class CopyConnectionDetails(credentials: Set[SshCredentials]) extends ConnectionDetails {
    override val protocol: ConnectorProtocol = CopyProtocol
  }

  object CopyProtocol extends ConnectorProtocol {
    override val name: String = "copy"
  }

}
