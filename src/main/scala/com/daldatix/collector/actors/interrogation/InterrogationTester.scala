/*
 * Runs trial interrogations of devices by IP address and answers each requester with success or
 * failure. A TestInterrogationTask waits for the knowledge base to be ready, rescheduling itself
 * every 5 seconds. Once it is ready, the actor records the requester, and the first pending
 * request for an IP also asks the credentials manager for connection details. When
 * DeviceConnectionDetails arrive, the actor builds connectors and a child Interrogator for that IP
 * and starts it. The Interrogator's result then tears down the connectors and the child and
 * answers every requester waiting on that IP. Three mutable maps keyed by IP hold this per-IP
 * state, and they are changed only inside the actor's own message handling.
 */
package com.daldatix.collector.actors.interrogation

import java.util.UUID

import akka.actor.{ActorRef, Props}
import com.daldatix.apidata.collector.InterrogationReportCard
import com.daldatix.apidata.collector.InterrogationReportCard.InterrogationReportCardSuccess
import com.daldatix.apidata.collector.taskmanager._
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.Interrogator.StartInterrogation
import com.daldatix.collector.actors._
import com.daldatix.collector.actors.credentials.CredentialsManager
import com.daldatix.collector.actors.credentials.CredentialsManager.DeviceConnectionDetails
import com.daldatix.collector.commands.CollectorCommand
import com.daldatix.collector.commands.GlobalVariablesNames._
import com.daldatix.collector.commands.connectors.{ConnectorRef, ConnectorsFactory}
import com.daldatix.collector.knowledge.{KbQueryCriteria, KnowledgeBase}
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.collection.immutable.SortedSet
import scala.collection.mutable
import scala.concurrent.duration._

class InterrogationTester(knowledgeBase: KnowledgeBase, credentialsManager: CredentialsManager,
                          connectorsFactory: ConnectorsFactory)(implicit val metricMeasurer: MetricMeasurer)
  extends InstrumentedActor with UnhandledMessageListener {

  import InterrogationTester._

  // Akka setup
  private val ec = context.dispatcher

  // A map from ip address to the corresponding test interrogation contexts
  private val ipToTestContexts = mutable.Map.empty[String, mutable.Set[TestInterrogationContext]]

  /**
   * Connectors opened for each IP under test, kept so they can be disconnected once the
   * interrogation result arrives.
   */
  private val ipToConnectors = mutable.Map.empty[String, Set[ConnectorRef]]
  /**
   * The child Interrogator running for each IP; the result handler recovers the IP by looking up
   * the sender among these values.
   */
  private val ipToInterrogator = mutable.Map.empty[String, ActorRef]

  override def receive: Receive = {
    // Start flow
    case task: TestInterrogationTask =>
      val ipAddress = task.ipAddress
      val id = task.taskId
      if (!knowledgeBase.ready) {
        log.info(s"Unable to test device $ipAddress, Knowledge not ready, retrying in 5 seconds..")
        // Resends the same task to self after 5 seconds with the original sender kept as sender,
        // so the eventual reply still reaches the requester.
        context.system.scheduler.scheduleOnce(5.seconds, self, task)(ec, sender())
      } else {
        // Do we already have a connection to this ip?
        log.info(s"Testing device:= $ipAddress, TaskID:= $id")

        // Only the first request for an IP triggers a credentials lookup; later requests for the
        // same IP join the existing set and share one interrogation. This check has to run before
        // the context is added below, or no lookup would ever be made.
        if (!ipToTestContexts.contains(ipAddress)) {
          // Request credentials for this device
          credentialsManager.getDetails(ipAddress).tell()(this.self)
        }

        // Create the test context for this request
        ipToTestContexts.getOrElseUpdate(ipAddress, mutable.Set.empty).add(TestInterrogationContext(sender(), id))
      }

    case DeviceConnectionDetails(ipAddress, details) =>
      // The device under test is built from the IP alone, with an empty map and the IP as its only
      // tag.
      val testDevice = DeviceInfo(ipAddress, s"under-test-interrogation-$ipAddress", ipAddress, Map.empty, Map(IP_ADDR_TAG -> ipAddress))
      val connectors = connectorsFactory.create(testDevice.parameters, context, Interrogator.PROTOCOLS)
      ipToConnectors.put(ipAddress, connectors.values.toSet)

      // The child name is derived from the ip, with a random suffix: a stopped interrogator keeps
      // its name until it has terminated, and the next test of the ip may come before that.
      val interrogator = context.actorOf(Interrogator.props(FullInterrogation, testDevice, connectors.toMap, None,
        _ => false, Set()), s"interrogator-$ipAddress-${UUID.randomUUID()}")
      ipToInterrogator.put(ipAddress, interrogator)

      // Starts the interrogation with the knowledge-base commands and the credentials keyed by
      // protocol; if two details share a protocol, toMap keeps the later one.
      interrogator ! StartInterrogation(knowledgeBase.getCommands, details.map(d => d.protocol -> d).toMap)

    // Finish flow
    case result: Interrogator.InterrogatorResult =>
      // Maps the reporting child back to its IP by scanning ipToInterrogator for the sender.
      val ip = ipToInterrogator.find(kv => kv._2 == sender()).get._1

      // Connectors are disconnected with no sender, so any replies to the disconnect are not
      // routed back to this actor.
      ipToConnectors.remove(ip).foreach(_.foreach(_.disconnect().tell()(ActorRef.noSender)))
      ipToInterrogator.remove(ip).foreach(context.stop)

      // All requesters for this IP are removed at once, so a task for the IP arriving after this
      // point starts a fresh credentials lookup and interrogation.
      val testContexts = ipToTestContexts.remove(ip).getOrElse(mutable.Set.empty[TestInterrogationContext])

      result match {
        case Interrogator.InterrogatorSuccessResult(_, _, _) =>
          log.info(s"Test-interrogation successful for $ip")

          testContexts.foreach(context => {
            context.requester ! InterrogationTaskSuccess(context.taskId)
          })

        case Interrogator.InterrogatorFailedResult(tags, wasAnyConnectionEstablished, successes, failures, t) =>
          log.info(s"Test-interrogation failed with reason: ${t.information}, success: $successes, failures: $failures")

          // Rebuilds the device description with the tags the failed interrogation did collect, so
          // the report card reflects what was learned.
          val testDevice = DeviceInfo(ip, s"under-test-interrogation-$ip", ip, Map.empty, Map(IP_ADDR_TAG -> ip) ++ tags)
          val reportCard = ReportCardBuilder.build(testDevice, wasAnyConnectionEstablished, successes, failures)
          // Each failure is reduced to its command name plus the message of its cause and sent
          // along with the readable text.
          val formattedFailures = failures.toSeq.map(f => InterrogationTaskCommandFailure(f.commandName, f.cause.getMessage))

          testContexts.foreach(context => {
            context.requester ! InterrogationTaskFailure(context.taskId, s"Interrogation failed - Acme attempted to determine the device type but failed." +
              s"\n${generateInstructions(ip, reportCard)}" +
              s"\nDetailed debug information to follow:\n", formattedFailures)
          })
      }
  }

  /**
   * Picks a hint from the tags of successful report card entries. With no "ssh" tag, SSH never
   * worked. With ssh but no "os.name", it lists the supported OS names. With ssh and os.name but
   * no "vendor", it lists the supported vendors. With all three, only generic advice is given; for
   * example, tags {ssh, os.name} yield the vendor list.
   */
  private def generateInstructions(ipAddress: String, card: InterrogationReportCard): String = {
    val tagsCollected = card.result.collect { case s: InterrogationReportCardSuccess => s }.flatMap(_.tags)

    val allCmds = knowledgeBase.getCommands.query(new KbQueryCriteria {
      override def matches(command: CollectorCommand): Boolean = true
    })
    // Vendors and OS names come from every key-value pair referenced by the tag requirements of
    // all commands, so the lists show what the knowledge base can match; SortedSet drops
    // duplicates and orders them alphabetically.
    val allKeyValuesInReqs = allCmds.flatMap(_.meta.tagRequirements.keyValuesReferenced)
    val vendors = SortedSet[String]() ++ allKeyValuesInReqs.filter(_._1 == "vendor").map(_._2)
    val osNames = SortedSet[String]() ++ allKeyValuesInReqs.filter(_._1 == "os.name").map(_._2)
    val helpURL = "https://acme.example/documentation/platform-overview/user-guide/part-2-getting-started/adding-devices/"

    if (tagsCollected.exists(_._1 == "ssh")) {
      if (tagsCollected.exists(_._1 == "os.name"))
        if (tagsCollected.exists(_._1 == "vendor"))
          s"Please verify this device is supported and configured according to $helpURL. Contact support@acme.example for assistance."
        else
          s"We could not determine the device's vendor. Acme supports the following device vendors: ${vendors.mkString(", ")}" +
            s"\nPlease verify this device is supported and configured according to $helpURL. Often times the issue is the result " +
            "of incorrect permissions or priviliges given to the user Acme is connecting with."
      else
        s"We could not determine the operating system's details. Acme supports the following device operating systems: ${osNames.mkString(", ")}" +
          s"\nPlease verify this device is supported and configured according to $helpURL. Often times the issue is the result of incorrect " +
          "permissions or priviliges given to the user Acme is connecting with."
    } else
      s"SSH communication was not established successfully. Please connect into your Acme device over SSH and attempt to SSH to $ipAddress from there."
  }
}

object InterrogationTester {

  /**
   * One pending request: which actor to answer and which task id to report back.
   */
  private case class TestInterrogationContext(requester: ActorRef, taskId: String)

  def props(knowledgeBase: KnowledgeBase, credentialsManager: CredentialsManager,
            connectorsFactory: ConnectorsFactory)(implicit metricMeasurer: MetricMeasurer): Props =
    Props(new InterrogationTester(knowledgeBase, credentialsManager, connectorsFactory))
}
