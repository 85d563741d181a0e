package com.daldatix.collector.actors

import akka.actor.SupervisorStrategy.Restart
import akka.actor.{Actor, ActorKilledException, ActorRef, OneForOneStrategy, Props}
import com.daldatix.apidata.collector.{DeviceInMonitoringSuspended, DeviceMonitoringResumed}
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.DeviceActor._
import com.daldatix.collector.actors.credentials.CredentialsManager
import com.daldatix.collector.actors.interrogation.ReportCardBuilder
import com.daldatix.collector.actors.messages._
import com.daldatix.collector.actors.utilization.ResourceUtilizationChecker.{ResumeMonitoring, SuspendMonitoring}
import com.daldatix.collector.actors.utilization.ResourceUtilizationCheckerBuilder
import com.daldatix.collector.commands.GlobalVariablesNames
import com.daldatix.collector.commands.connectors.{ConnectorProtocol, ConnectorRef, ConnectorsFactory}
import com.daldatix.collector.commands.connectors.messages.Disconnected
import com.daldatix.collector.knowledge.KnowledgeBase
import com.daldatix.collector.loggers.IndLoggers
import com.daldatix.collector.recording.CommandRecorder
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.collection.mutable
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

/**
  * The actor to be in-charge of a device. It will hold the device's details and will handle
  * requests that are related to this specific device.
  */
class DeviceActor(deviceId: String, knowledgeBase: KnowledgeBase, connectorsFactory: ConnectorsFactory,
									credentialsManager: CredentialsManager, utilizationCheckerBuilder: ResourceUtilizationCheckerBuilder,
									recorder: Option[CommandRecorder], waitBeforeReInterrogate: FiniteDuration, commandMaxSizeAllowedMb: Double)(implicit val metricMeasurer: MetricMeasurer)
	extends InstrumentedActor with UnhandledMessageListener {

	log.info(s"The maximum allowed input size per command is $commandMaxSizeAllowedMb MB for $deviceId ")

	// Use the defualt dispatcher
	private val ec: ExecutionContext = context.dispatcher

	/**
	 * Only ActorKilledException leads to a restart, and a child restarted more than 10 times
	 * within one minute is stopped. Other exceptions are not matched by this decider.
	 */
	override val supervisorStrategy =
		OneForOneStrategy(maxNrOfRetries = 10, withinTimeRange = 1 minute)
		{ case e: ActorKilledException =>
			log.warning(s"SupervisorStrategy $e")
				Restart
		}

	private val excludeInterrogationCommands = mutable.Set[String]()
	private val excludeMonitoringCommands = mutable.Set[String]()

	private val knowledgeLogger = IndLoggers.knowledgeLogger

	/**
	 * The truncated megabyte count is compared to the limit. With a 20.48 MB limit, 21 MB passes
	 * the check and 22 MB fails it.
	 */
	private def isCommandOversized(size: Long): Boolean = SizeUtils.bitsToMegabyte(size) > commandMaxSizeAllowedMb

	/* Initial state on preStart */
	override def preStart(): Unit = {
		super.preStart()
		setStateName("idle")
	}

	override def receive: Receive = idle

	/**
	  * When in this state the actor is waiting to be asked to interrogate.
	  *
	  * @return the actor's [[Actor#Receive]]
	  */
	private def idle: Receive = {
		// request to interrogate the device
		case req: InterrogateDevice => {
			// The sender is captured now because it is only valid while this message is being
			// handled.
			val replyTo: ActorRef = sender
			// check that the collector is started and knowledge base is loaded
			if (knowledgeBase.ready()) {
				// The answer comes back to this actor and is handled in the
				// awaitingConnectionDetails state set next.
				credentialsManager.getDetails(req.device.ipAddress).tell()(self)
				changeState(awaitingConnectionDetails(req, replyTo),
					"awaitingConnectionDetails")
			} else {
				log.warning(s"Collector is not ready to interrogate device ${req.device.fullName}, Cause: commands not found in knowledge base. retry within 5 seconds.")
				// The retry is sent with replyTo as its sender, so when it is handled later it
				// still answers the original requester.
				context.system.scheduler.scheduleOnce(5 second, self, req)(ec, replyTo)
			}

		}
	}

	private def awaitingConnectionDetails(request: InterrogateDevice, replyTo: ActorRef): Receive = {
		// Any other message in this state is left unhandled.
		case creds: CredentialsManager.DeviceConnectionDetails =>
			// build map for easier access later
			val mappedDetails = creds.details.map((d) => d.protocol -> d).toMap

			// create the connectors
			connectors ++= connectorsFactory.create(request.device.parameters, context, Interrogator.PROTOCOLS)

			// create an interrogator to to the actual interrogation
			val interrogator = createInterrogator(request.device, request.specialTags)
			// Connectors were created above, so the interrogator starts with them in place.
			interrogator !
				Interrogator.StartInterrogation(knowledgeBase.getCommands,
					mappedDetails)

			// change to interrogating state
			changeState(interrogating(request, interrogator, replyTo),
				s"Interrogating device: ${request.device.fullName}")
	}

	/**
	  * The state of the device actor when it is in the process of interrogating
	  *
	  * @param request      - the command that generated the interrogation
	  * @param interrogator - the interrogator actor
	  * @param replyTo      - the actor to reply to for the results
	  * @return the actor's [[Actor#Receive]]
	  */
	private def interrogating(request: InterrogateDevice,
														interrogator: ActorRef,
														replyTo: ActorRef): Receive = {

		// interrogation succeeded
		case Interrogator.InterrogatorSuccessResult(tags, successes, failures) =>
			// set the tags on the device
			val updatedDevice = request.device.copy(tags = tags)
			// send the device and collection report
			replyTo ! InterrogationSuccess(ReportCardBuilder.build(updatedDevice, anyConnectionEstablished = true, successes, failures))

			// change to ready for monitoring state
			changeState(
				readyForMonitoring(utilizationCheckerBuilder.build(updatedDevice, self, context)),
				s"ReadyForMonitoring device ${request.device.fullName}")

			// stop the interrogator. We don't need it at this point
			context.stop(interrogator)

			val throughput = metricMeasurer.getMeter("com.daldatix.collector.interrogation_success_throughput")
			throughput.mark()

		// collection failed for some reason
		case Interrogator.InterrogatorFailedResult(tags, wasAnyConnectionEstablished, successes, failures, t) =>
			log.warning(s"Interrogation failed reason: ${t.information}, success: $successes, failures: $failures")
			log.info(s"Retrying interrogate device ${request.device.fullName} in " +
				s"${waitBeforeReInterrogate.toSeconds} seconds...")

			// send message that collection failed
			replyTo ! InterrogationFailure(
				ReportCardBuilder.build(request.device.copy(tags = tags), wasAnyConnectionEstablished,
					successes, failures), t)
			// stop the interrogator
			context.stop(interrogator)
			// disconnect all connectors
			connectors.values.foreach(_.disconnect().tell())

			// change to waitingForClientsTermination
			changeState(waitingForClientsTermination(None, replyTo),
				"waitingForClientsTermination (post failure)")
			// re-schedule the interrogation request
			context.system.scheduler.scheduleOnce(waitBeforeReInterrogate, self, request)(ec, replyTo)

			val throughput = metricMeasurer.getMeter("com.daldatix.collector.interrogation_failed_throughput")
			throughput.mark()

		// received request to interrogate again. Close connectors and then start it
		case newCmd: InterrogateDevice =>
			// stop the interrogator
			context.stop(interrogator)

			// disconnect all connectors
			connectors.values.foreach(_.disconnect().tell())

			// change to waitingForClientsTermination
			changeState(waitingForClientsTermination(Some(newCmd), sender), "waitingForClientsTermination (re-interrogate)")

		case msg: Interrogator.InterrogationCommandOverSized => {
			knowledgeLogger.error(s"Exclude interrogation command '${msg.commandName}' from device ${msg.deviceName} since it's input is ${SizeUtils.bitsToMegabyte(msg.commandSize)} MB which is grater than $commandMaxSizeAllowedMb MB")
			// Added for the life of this actor and applied from the next interrogation on.
			excludeInterrogationCommands += msg.commandName
			val oversized = metricMeasurer.getCounter("com.daldatix.collector.interrogation_command_oversized")
			oversized.increment()
		}
	}

	/**
	  * The state of the device actor when it is ready to monitor
	  *
	  * @param utilizationChecker ref to the ResourceUtilizationChecker
	  * @return the actor's [[Actor#Receive]]
	  */
	private def readyForMonitoring(utilizationChecker: Option[ActorRef]): Receive = {
		// Monitoring results go to whoever asked for this run.
		case RunMonitoringJobs(device) =>
			// create a monitor and start the run
			val requester = sender()
			val monitor = getMonitorRef(device, utilizationChecker, requester)
			monitor ! Monitor.StartMonitoring
			// change to monitoring state
			changeState(monitoring(device, utilizationChecker, monitor, requester),
				s"Monitoring device: ${device.fullName}")
	}

	/**
	  * The state of the device actor when it is in the process of monitoring
	  *
	  * @param utilizationChecker ref to the ResourceUtilizationChecker
	  * @return the actor's [[Actor#Receive]]
	  */
	private def monitoring(device: DeviceInfo, utilizationChecker: Option[ActorRef],
												 monitor: ActorRef, replyTo: ActorRef, state: MonitoringStatus = MonitoringActive): Receive = {
		// A second suspend request is still acknowledged, but the monitors are left as they are.
		case SuspendMonitoring(reasons) =>
			if (state == MonitoringActive) {
				log.info(s"MONITORING SUSPENDED for device ${device.fullName}")
				log.debug(s"Reasons: $reasons")

				// The regular monitor is shut down before a monitor limited to resource commands
				// is started.
				monitor ! Monitor.ShutDown

				// The acknowledgement goes to the sender of the suspend request and, to be reported,
				// to the monitoring requester.
				Set(sender(), replyTo).foreach(_ ! DeviceInMonitoringSuspended(device, reasons))
				// run last commands = "resource" commands

				val resourceMonitor = getMonitorRef(device, utilizationChecker, replyTo, isResource = true)
				resourceMonitor ! Monitor.StartMonitoring

				changeState(monitoring(device, utilizationChecker, resourceMonitor, replyTo, MonitoringSuspended),
					s"Monitoring->SuspendMonitoring device: ${device.fullName}")
			}
			else {
				log.warning(s"Request to suspend monitoring for device: ${device.fullName} but monitoring already suspended")
				sender() ! DeviceInMonitoringSuspended(device, reasons)
			}

		case ResumeMonitoring =>

			if (state == MonitoringSuspended) {
				// The key "suspend-" plus the device's full name must match the one used when this
				// timer is started.
				findTimer("suspend-" + device.fullName).stop()

				log.info(s"Resume monitoring device ${device.fullName}")

				// The resource-only monitor is replaced by a monitor running the full command set.
				monitor ! Monitor.ShutDown

				Set(sender(), replyTo).foreach(_ ! DeviceMonitoringResumed(device))

				//Start running the regular commands:
				val resumedMonitor = getMonitorRef(device, utilizationChecker, replyTo)
				resumedMonitor ! Monitor.StartMonitoring

				changeState(monitoring(device, utilizationChecker, resumedMonitor, replyTo, MonitoringActive),
					s"Monitoring->ResumeMonitoring device: ${device.fullName}")
			}
			else {
				log.warning(s"Request to resume monitoring for device: ${device.fullName} but monitoring is already active")
				sender() ! DeviceMonitoringResumed(device)
			}

		case msg: Monitor.MonitorCommandOverSized => {
			knowledgeLogger.error(s"Exclude monitoring command '${msg.name}' from device ${msg.deviceName} since it's input is ${SizeUtils.bitsToMegabyte(msg.commandSize)} which is grater than $commandMaxSizeAllowedMb MB")
			// Applies only to monitors created after this point, because each monitor receives a
			// copy of the set.
			excludeMonitoringCommands += msg.name
			val oversized = metricMeasurer.getCounter("com.daldatix.collector.monitor_command_oversized")
			oversized.increment()
		}

	}

	/**
	  * When in this state the actor is waiting for all of its clients (connectors/interrogators) to
	  * terminate.
	  *
	  * @param completeCommand command to re-process upon completion of waiting, if any (a failed
	  *                        interrogation is retried by its own scheduled request instead)
	  * @param origSender      the original sender of the request
	  * @return the actors's [[Actor#Receive]]
	  */
	private def waitingForClientsTermination(completeCommand: Option[InterrogateDevice], origSender: ActorRef): Receive = {
		// client (connector/interrogator) has been terminated
		case Disconnected(protocol) =>
			// Connectors are keyed by protocol, so each Disconnected removes exactly one entry.
			connectors.remove(protocol)

			// are we done?
			if (connectors.isEmpty) {
				changeState(idle, "Idle")
				// re-process command
				completeCommand.foreach(self.tell(_, origSender))
			}
			else {
				// Keeps the same behaviour while other connectors are still disconnecting.
				changeState(waitingForClientsTermination(completeCommand, origSender))
			}
	}

	// our connectors
	private val connectors: mutable.Map[ConnectorProtocol, ConnectorRef] = scala.collection.mutable.Map[ConnectorProtocol, ConnectorRef]()

	/**
	  * Creates an instance of an [[Interrogator]] actor
	  *
	  * @param device - the device to interrogate
	  * @return a reference to the interrogator actor just created
	  */
	private def createInterrogator(device: DeviceInfo, specialTags: Map[String, String]): ActorRef = {
		// Special tags are added last, so they override the IP tag if they use the same key.
		val initialTags = Map(GlobalVariablesNames.IP_ADDR_TAG -> device.ipAddress) ++ specialTags
		// The connectors and excluded commands are passed as immutable copies. Commands excluded
		// later only affect interrogators created afterwards.
		context.actorOf(Interrogator.props(interrogation.FullInterrogation,
			device.copy(tags = initialTags), connectors.toMap, recorder, isCommandOversized, excludeInterrogationCommands.toSet))
	}

	/**
	  * Returns a reference to the monitor
	  *
	  * @param device     - The device to monitor
	  * @param replyTo    - The ref to reply to
	  * @param isResource - whether to take only the resource monitoring commands
	  * @return a reference to the monitor actor
	  */
	private def getMonitorRef(device: DeviceInfo, checker: Option[ActorRef], replyTo: ActorRef, isResource: Boolean = false): ActorRef = {
		// When isResource is true, only resource commands are selected.
		val commands = knowledgeBase.getCommands.getMonitoring(device.tags, isResource)
		// Gets its own copy of the connectors and the monitoring exclusions. The child name comes
		// from the device id.
		context.actorOf(Monitor.props(device, connectors.toMap, replyTo, self, recorder, commands, checker, isCommandOversized, excludeMonitoringCommands.toSet),
			Monitor.name(device.deviceId))
	}

}

object DeviceActor {

	/**
	 * Read when props are created in DeviceActorPropsFactory.create.
	 */
	private[actors] val REINTERROGATION_WAIT_TIME_KEY = "collector.actors.collection-command-actor.time-wait-before-try-interrogate-again"

	/**
	  * The prefix to each device actor name.
	  */
	val NAME_PREFIX = "device-actor"

	/**
	 * Tracks whether monitoring is running normally or limited to resource commands.
	 */
	private sealed trait MonitoringStatus

	private object MonitoringActive extends MonitoringStatus

	private object MonitoringSuspended extends MonitoringStatus

	def props(deviceId: String, knowledgeBase: KnowledgeBase, connectorsFactory: ConnectorsFactory,
						 credentialsManager: CredentialsManager, utilizationCheckerBuilder: ResourceUtilizationCheckerBuilder,
						 recorder: Option[CommandRecorder], waitBeforeReInterrogate: FiniteDuration, commandMaxSizeAllowedMb: Double)(implicit metricMeasurer: MetricMeasurer): Props = {
		Props(new DeviceActor(deviceId, knowledgeBase, connectorsFactory, credentialsManager,
			utilizationCheckerBuilder, recorder, waitBeforeReInterrogate, commandMaxSizeAllowedMb))
	}
}

object SizeUtils {
	/**
	 * A binary megabyte expressed in bits is 1024 * 1024 * 8 = 8,388,608.
	 */
	val BITS_TO_MEGABYTE: Int = 1024 * 1024 * 8

	def bitsToMegabyte(size: Long): Long = {
		// Integer division truncates toward zero. For example, 8,388,608 bits gives 1 and
		// 16,777,215 bits also gives 1, so any input below one full megabyte counts as 0.
		size / BITS_TO_MEGABYTE
	}
}

class DeviceActorPropsFactory(knowledgeBase: KnowledgeBase, connectorsFactory: ConnectorsFactory,
															credentialsManager: CredentialsManager, recorder: Option[CommandRecorder],
															configuration: TypesafeConfiguration)(implicit metricMeasurer: MetricMeasurer) {

	private val utilizationCheckerBuilder = new ResourceUtilizationCheckerBuilder(configuration)

	// a percentage of the JVM's maximum memory, at least 1 MB
	private val maxAllowedCommandSize: Double = {
		// Read as a percentage, so 0.5 means half of one percent of the maximum heap.
		val maxAllowedCommandSizeinPct: Double = configuration.get[Double]("collector.knowledge-command.maximum-input-size-pct")
		val mb = 1024 * 1024
		val maxMemoryMB = Runtime.getRuntime().maxMemory() / mb
		// Heap size is whole megabytes, floored at 1 MB. For example, a 4096 MB heap at 0.5
		// percent gives 20.48 MB.
		math.max((maxMemoryMB * maxAllowedCommandSizeinPct / 100), 1)
	}

	/**
	 * The re-interrogation wait is read from configuration on each call. The builder and the size
	 * limit are shared by every device actor.
	 */
	def create(deviceId: String): Props = DeviceActor.props(deviceId, knowledgeBase, connectorsFactory,
		credentialsManager, utilizationCheckerBuilder, recorder, configuration.getDuration(DeviceActor.REINTERROGATION_WAIT_TIME_KEY), maxAllowedCommandSize)
}
