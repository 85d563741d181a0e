/*
 * Connects to a device over each protocol found both in its connectors and in the supplied
 * connection details, and records every connection that succeeds as a tag. It then runs
 * interrogation commands on at most four child worker actors at a time, merging each result's tags
 * into a growing tag map that also decides which commands are offered next. A StartInterrogation
 * moves the actor from idle to interrogating. Every message handled there is followed by a check
 * that either replies to the original sender with an InterrogatorResult judged by the strategy, or
 * tops up the workers from the command queue that CommandManager keeps.
 */
package com.daldatix.collector.actors

import akka.actor.{ ActorRef, PoisonPill, Props }
import CommandActor.ExecuteCommand
import akka.pattern.AskTimeoutException
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.interrogation.{ InterrogationFailure, InterrogationStrategy, InterrogationSuccess }
import com.daldatix.collector.actors.messages._
import com.daldatix.collector.{ CommandFailure, DeviceInterrogationFailure, GenericFailure }
import com.daldatix.collector.commands.CollectorCommand
import com.daldatix.collector.commands.connectors.ConnectorProtocol
import com.daldatix.collector.commands.connectors.ConnectorRef
import com.daldatix.collector.commands.connectors.http.HttpActor
import com.daldatix.collector.commands.connectors.messages.{ ConnectionDetails, ConnectionEstablished, ConnectionFailed }
import com.daldatix.collector.commands.connectors.ssh.SshActor
import com.daldatix.collector.commands.execution.InterrogationCommandExecutionResult
import com.daldatix.collector.knowledge.CollectorCommands
import com.daldatix.collector.recording.CommandRecorder
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.collection.mutable
import scala.concurrent.ExecutionContext

object Interrogator {
  val PROTOCOLS: Set[ConnectorProtocol] = Set(SshActor.SshProtocol, HttpActor.HttpProtocol)
  /**
   * Caps the number of live CommandActor children; the top-up loop starts only MAX_WORKERS minus
   * the current worker count.
   */
  private val MAX_WORKERS = 4
  /**
   * Stored under the protocol's name in the tags once a connection over that protocol succeeds.
   */
  private val PROTOCOL_TAG_VALUE = "true"

  case class StartInterrogation(commands: CollectorCommands, protocolToConnectionDetails: Map[ConnectorProtocol, ConnectionDetails])
  case class InterrogationCommandSuccess(commandName: String, tags: Map[String, String])
  case class InterrogationCommandOverSized(deviceName: String, commandName: String, commandSize: Long)

  sealed trait InterrogatorResult {
    val successes: Seq[InterrogationCommandSuccess]
    val failures: Seq[CommandFailure]
  }
  /**
   * wasAnyConnectionEstablished separates a device that could not be reached at all from one that
   * failed after connecting.
   */
  case class InterrogatorFailedResult(tags: Map[String, String], wasAnyConnectionEstablished: Boolean, successes: Seq[InterrogationCommandSuccess], failures: Seq[CommandFailure], t: DeviceInterrogationFailure) extends InterrogatorResult
  case class InterrogatorSuccessResult(tags: Map[String, String], successes: Seq[InterrogationCommandSuccess], failures: Seq[CommandFailure]) extends InterrogatorResult

  def props(strategy: InterrogationStrategy, device: DeviceInfo, connectors: Map[ConnectorProtocol, ConnectorRef], commandsRecorder: Option[CommandRecorder],
            overSizedCommandFilter: (Long) => (Boolean), excludedCommandNames: Set[String])(implicit metricMeasurer: MetricMeasurer): Props =
    Props(new Interrogator(strategy, device, connectors, commandsRecorder, overSizedCommandFilter, excludedCommandNames))
}

/**
 * Interrogates a device to figure out the initial set of tags.
 *
 * @param device the device information.
 * @param connectors the connectors to device.
 */
class Interrogator(strategy: InterrogationStrategy, device: DeviceInfo, connectors: Map[ConnectorProtocol, ConnectorRef], commandsRecorder: Option[CommandRecorder],
                   overSizedCommandFilter: (Long) => (Boolean), initExcludedCommandNames: Set[String])(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener with CommandManager[CollectorCommand] {
  import Interrogator._

  implicit private val ec: ExecutionContext = context.dispatcher

  /**
   * Seeded with the device's existing tags, so commands are chosen from known tags plus everything
   * learned during the interrogation.
   */
  private var interrogatedTags: mutable.Map[String, String] = mutable.Map[String, String]() ++ device.tags
  private val successes = mutable.Buffer[InterrogationCommandSuccess]()
  private val failures = mutable.Buffer[CommandFailure]()

  /**
   * Counts connection attempts not yet answered; while it is above zero the interrogation cannot
   * finish, even with no commands queued or running.
   */
  private var attemptedConnections = 0
  private var wasAnyConnectionEstablished = false

  /**
   * A mutable copy, so that commands found oversized at runtime can be added to the exclusion set.
   */
  private val excludedCommandNames: mutable.Set[String] = mutable.Set() ++ initExcludedCommandNames
  /**
   * Live worker children; its size decides how many new workers each top-up may start.
   */
  private val workers = mutable.Set[ActorRef]()

  override def preStart(): Unit = {
    super.preStart()
    setStateName("idle")
  }

  override def receive: Receive = idle

  def idle: Receive = {
    case StartInterrogation(allCommands, protocolToConnectionDetails) =>
      // Only protocols present on both sides are tried; with ssh and http connectors but details
      // given only for ssh, one connection is attempted.
      val protocols = this.connectors.keySet.intersect(protocolToConnectionDetails.keySet)

      log.info(s"Interrogation Start interrogating device ${device.fullName} with the following protocols: ${protocols.map(p => p.name)}")

      for ((protocol, connector) <- this.connectors.filterKeys(protocols)) {
        // Sent with self as sender, so ConnectionEstablished and ConnectionFailed come back to
        // this actor.
        connector.connect(device.ipAddress, device.name, protocolToConnectionDetails(protocol)).tell()(self)
        attemptedConnections += 1
      }

      // The sender of StartInterrogation receives the final result and any oversize notices. With
      // no connection attempt no message would come to run the completion check, so it answers now.
      if (attemptedConnections == 0) sender() ! evaluateInterrogationResult()
      else changeState(interrogating(allCommands, sender()), "interrogating")

  }

  /**
   * andThen runs the completion check only after interrogationResults has matched a message, so
   * messages it does not handle trigger no check and start no workers.
   */
  def interrogating(allCommands: CollectorCommands, consumer: ActorRef): Receive = interrogationResults(allCommands, consumer).andThen { _ =>
    {
      // All three must hold: nothing queued, nothing running, no connection pending.
      if (isCommandsQueueEmpty && monitoredIsEmpty && attemptedConnections == 0) {
        // send results.
        consumer ! evaluateInterrogationResult()
        changeState(idle, "idle")
      } else {

        (1 to (MAX_WORKERS - workers.size)) foreach { _ =>
          getNextAndMonitor map {
            // Each command gets the device with a snapshot of the tags as they are at dispatch
            // time.
            ExecuteCommand(connectors, _, this.device.copy(tags = interrogatedTags.toMap))
          } foreach { nextCommand =>

            log.info(s"Interrogation sending command to worker ${nextCommand}")
            val newWorker = context.actorOf(CommandActor.props(commandsRecorder), CommandActor.name(this.device.deviceId, nextCommand.command.meta.name))
            workers add newWorker
            newWorker ! nextCommand
          }
        }
      }
    }
  }

  /**
   * Evaluates the interrogation results according to the strategy.
   */
  private def evaluateInterrogationResult(): InterrogatorResult = {
    val tags = interrogatedTags.toMap
    // Success or failure is decided by the strategy from the final tag map alone.
    strategy.isSuccess(tags) match {
      case InterrogationSuccess =>
        log.info(s"Interrogation success for device ${device.fullName}. Tags: ${interrogatedTags.mkString(", ")}")
        InterrogatorSuccessResult(tags, successes.toSeq, failures.toSeq)
      case InterrogationFailure(reason) => // Interrogation failed
        reason match {
          // Timeouts are logged at info level, any other cause at error level.
          case e: AskTimeoutException =>
            log.info(s"Interrogation timeout for device ${device.fullName}", e)
          case e: Throwable =>
            log.error(e, s"Interrogation failed for device ${device.fullName}", e)

        }
        InterrogatorFailedResult(tags, wasAnyConnectionEstablished, successes.toSeq, failures.toSeq, DeviceInterrogationFailure(device = device.copy(tags = tags), cause = Some(reason)))
    }
  }

  private def offerCommands(allCommands: CollectorCommands): Boolean = {
    // Recomputed from the current tags after every connection and successful command, so newly
    // learned tags can make further commands eligible; excluded names are never offered again.
    val commands = allCommands.getInterrogation(interrogatedTags.toMap).filter(cmd => !excludedCommandNames.contains(cmd.meta.name))
    offerCommands(commands)
  }

  private def connectionAttemptCommandName(protocol: ConnectorProtocol) = s"${protocol.name}-interrogation"

  private def interrogationResults(allCommands: CollectorCommands, consumer: ActorRef): Receive = {
    case ConnectionEstablished(protocol, _) =>
      log.info(s"Connection to ${device.fullName} established via ${protocol.name}")

      val tags = Map(protocol.name -> PROTOCOL_TAG_VALUE)
      interrogatedTags ++= tags
      // Prepended, so the successes and failures buffers hold the newest entries first.
      InterrogationCommandSuccess(connectionAttemptCommandName(protocol), tags) +=: successes

      wasAnyConnectionEstablished = true
      offerCommands(allCommands)
      attemptedConnections -= 1

    case ConnectionFailed(protocol, reason, cause) =>
      log.info(s"Connection to ${device.fullName} failed via ${protocol.name}. Reason: $reason")
      // Connection failures are recorded under the protocol name followed by "-interrogation",
      // matching the name used for a successful connection.
      CommandFailure(
        commandName = connectionAttemptCommandName(protocol),
        failure = GenericFailure(s"Failed to connect to device. Reason: ${reason}", cause)) +=: failures
      attemptedConnections -= 1

    case cmdResultMessage: CollectionCommandResultMessage =>
      // Each worker handles a single command; stopping it and removing it from workers frees a
      // slot, and unMonitor lets monitoredIsEmpty become true.
      sender() ! PoisonPill
      workers remove sender()
      unMonitor(cmdResultMessage.command)

      log.info(s"Interrogation command completed ${cmdResultMessage.command.meta.name}. waiting for:${getMonitoredCommands.size} ," +
        s" success:${successes.size}, failed:${failures.size}, remaining: ${getItems.size}")
      cmdResultMessage match {
        case CollectionCommandSuccess(_, command, commandResult: InterrogationCommandExecutionResult) =>
          // oversized results exclude the command from further interrogation and are reported to the consumer
          if (overSizedCommandFilter(commandResult.size)) {
            excludedCommandNames += command.meta.name
            consumer ! Interrogator.InterrogationCommandOverSized(device.name, command.meta.name, commandResult.size)
          }
          InterrogationCommandSuccess(command.meta.name, commandResult.tags) +=: successes
          interrogatedTags ++= commandResult.tags

          offerCommands(allCommands)
        case f: CollectionCommandFailure =>
          log.warning(s"Got Failure result on device: ${device.fullName} command: ${f.command.meta.name}, ${f.failure}")

          // A failed command adds no tags and offers no new commands; it is only recorded.
          f.failure +=: failures
      }
  }
}
