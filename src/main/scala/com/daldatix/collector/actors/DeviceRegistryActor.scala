/*
 * Coordinates the collector's device lifecycle by reacting to task-manager tasks (add or remove a
 * device, change credential sets, start, stop or suspend monitoring) and to interrogation and
 * data-collection results. Each operation first asks the device store or the credentials manager,
 * then acts in a future callback: it replies to the sender captured before the ask and sends
 * follow-up messages to the devices container, reporter or error handler. Adding a device or
 * changing credentials leads to an InterrogateDevice request. A successful interrogation is
 * written back to the store and then triggers RunMonitoringJobs, so monitoring always follows
 * interrogation. The actor holds no mutable state of its own.
 */
package com.daldatix.collector.actors

import java.util.concurrent.TimeUnit
import akka.pattern.ask
import akka.actor.{ ActorLogging, ActorRef, Props }
import akka.util.Timeout
import com.daldatix.apidata.collector.clients.ApiKey
import com.daldatix.apidata.collector.taskmanager._
import com.daldatix.apidata.collector.{ ChangeMonitoringStatus, InterrogationReportCard }
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.apidata.metrics.Metric
import com.daldatix.collector.{ CommandFailure, DeviceInterrogationFailure, GenericFailure }
import com.daldatix.collector.actors.Reporter.ReportMetric
import com.daldatix.collector.actors.credentials.CredentialsManager
import com.daldatix.collector.actors.credentials.CredentialsManager._
import com.daldatix.collector.actors.messages.{ CollectionCommandFailure, CollectionCommandSuccess, InterrogateDevice, InterrogationFailure, InterrogationSuccess, RunMonitoringJobs }
import com.daldatix.collector.commands.CollectorMonitoringCommand
import com.daldatix.collector.commands.connectors.http.HttpActor.HttpsConnectionDetails
import com.daldatix.collector.commands.connectors.messages.ConnectionDetails
import com.daldatix.collector.commands.execution.MonitoringCommandExecutionResult
import com.daldatix.collector.device.CollectorDeviceStore
import com.daldatix.collector.device.CollectorDeviceStore.{ AllDevices, DeviceFound, DeviceUpdated, FindAll, FindDevice, NotFound, RemoveDevice, StoreRequest, StoreResponse, UpsertDevice }
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.collector.commands.GlobalVariablesNames._
import scala.concurrent.{ ExecutionContext, Future }
import scala.concurrent.duration.FiniteDuration

/**
 * Handles all the collector's devices operation and data
 */
class DeviceRegistryActor(deviceStore: ActorRef,
  credentialsManager: CredentialsManager,
  reporter: ActorRef,
  errorHandler: ActorRef,
  devicesContainer: ActorRef)(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor with ActorLogging {
  /**
   * One timeout covers every ask to the device store and the credentials manager; a slow answer
   * fails the future and ends in each method's failure branch.
   */
  implicit val askTimeout = Timeout(5L, TimeUnit.SECONDS)
  /**
   * Future callbacks run on the actor's dispatcher, outside message processing, which is why every
   * handler is given the sender as replyTo before any ask.
   */
  implicit val ec: ExecutionContext = context.dispatcher

  /**
   * Messages no case matches go to Akka's unhandled; that includes a CollectionCommandSuccess with
   * empty metrics or a command that is not a CollectorMonitoringCommand.
   */
  override def receive: Receive = {
    case AddDeviceTask(device) => addDevice(device, sender())
    case RemoveDeviceTask(device) => removeDevice(device, sender())
    case credentialsSetCreation: PlaceCredentialSetsTask => placeCredentialsSets(credentialsSetCreation, sender())
    case updateCredentialsTask: UpdateCredentialSetTask => updateCredentialsSet(updateCredentialsTask, sender())
    case removeCredentialsTask: RemoveCredentialSetTask => removeCredentialsSet(removeCredentialsTask, sender())
    case task: StartMonitoringTask => startMonitorDevice(task.deviceInfo)
    // Stop is forwarded straight away, without the store existence check that start and suspend
    // perform.
    case task: StopMonitoringTask => devicesContainer ! task
    case task: SuspendMonitoringTask => suspendDeviceMonitoring(task.deviceInfo, task.duration)

    case InterrogationSuccess(reportCard) => onSuccessfulInterrogation(reportCard)
    case InterrogationFailure(reportCard, failure) => onInterrogationFailure(reportCard, failure)
    case CollectionCommandSuccess(device, command: CollectorMonitoringCommand, MonitoringCommandExecutionResult(metrics, _)) if metrics.nonEmpty => onDataCollectionSuccess(device, metrics, command.meta.interval)
    case CollectionCommandFailure(device, _, failure) => onDataCollectionFailure(device, failure)

    // forward keeps the original sender, so the reporter can answer the requester directly.
    case m: ChangeMonitoringStatus => reporter forward m
  }

  /**
   * Upserts first and fetches credentials only after the store answers, so both responses are
   * judged together.
   */
  private def addDevice(device: DeviceInfo, replyTo: ActorRef): Unit = {
    val eventualResponse = (deviceStore ? UpsertDevice(device)).mapTo[StoreResponse] flatMap { storeResponse =>
      credentialsManager.getDetails(device.ipAddress).ask()(askTimeout, self).map(credentialsResponse => (storeResponse, credentialsResponse))
    }

    // Only a newly added device with credentials is interrogated. Example: store answers
    // DeviceAdded and details is empty, so the reply is DeviceAdded with no interrogation. Any
    // other store response raises a MatchError, which lands in onFailure.
    eventualResponse.map {
      case (_: CollectorDeviceStore.DeviceAdded, deviceDetails) if deviceDetails.details.nonEmpty =>
        log.info(s"Adding new device (${device.fullName}): Interrogation Request was sent.")
        replyTo ! DeviceAdded(device)
        devicesContainer ! InterrogateDevice(device, specialCredentials(deviceDetails.details))
      case (_: CollectorDeviceStore.DeviceAdded, _) =>
        log.info(s"Adding new device (${device.fullName}): Interrogation Request skipped - Credentials are missing.")
        replyTo ! DeviceAdded(device)
      // An existing device is acknowledged as added but is not re-interrogated here.
      case (_: DeviceUpdated, _) =>
        log.info(s"Adding new device: Device ${device.fullName} is already exist. nothing has changed.")
        replyTo ! DeviceAdded(device)
    }.onFailure {
      // Catches timeouts, failed asks and unmatched responses alike, so the requester always gets
      // DeviceAddingFailed on error.
      case err => replyTo ! DeviceAddingFailed(device.deviceId, Some(err))
    }
  }

  private def removeDevice(device: DeviceInfo, replyTo: ActorRef): Unit = {
    askDeviceStore(RemoveDevice(device.deviceId)) {
      case _: CollectorDeviceStore.DeviceRemoved =>
        log.info(s"Device (${device.fullName}) was removed.")
        replyTo ! DeviceRemoved(deviceId = device.deviceId)
        devicesContainer ! StopMonitoringTask(device)
      case _: NotFound =>
        log.warning(s"Tried to remove non existing device: ${device.fullName}")
        // Throwing inside the success branch turns the future into a failure, so the recover
        // handler below sends DeviceRemovingFailed for a missing device.
        throw new NoSuchElementException(s"Remove device - Device ${device.deviceId} does not exist")
    } {
      case err => replyTo ! DeviceRemovingFailed(device.deviceId, Some(err))
    }
  }

  private def placeCredentialsSets(credentialsTask: PlaceCredentialSetsTask, replyTo: ActorRef): Unit = {
    val credentialsSet = credentialsTask.credentialsData
    val credentialsTimestamp = credentialsTask.timestamp
    log.info(s"""Placing credentials sets:= ${credentialsSet.map(_.name)}, Revision:= $credentialsTimestamp""")
    // On CredentialsPlaced every stored device is re-interrogated, because the filter is None. A
    // response not listed here raises a MatchError and is turned into CredentialsSetsUpdateFailed
    // by recover.
    credentialsManager.placeCredentials(credentialsSet, credentialsTimestamp).ask()(askTimeout, self)
      .map {
        case CredentialsPlaced(newRevision) =>
          log.info(s"Placed credentials to new revision(timestamp):= $newRevision")
          replyTo ! CredentialsSetsUpdated(credentialsRevision = newRevision)
          reinterrogateDevices(None)
        case CredentialsIgnored(newRevision) =>
          log.info(s"Skipped credentials placing, current revision(timestamp):= $newRevision, sent revision(timestamp):= $credentialsTimestamp")
          // Reports both the manager's current revision and the rejected one, so the sender can
          // see why its revision was skipped.
          replyTo ! CredentialsSetsIgnored(credentialsRevision = newRevision, ignoredRevision = credentialsTimestamp)
      }.recover {
        case err =>
          replyTo ! CredentialsSetsUpdateFailed(ignoredRevision = credentialsTimestamp, reason = Some(err))
      }
  }

  private def updateCredentialsSet(credentialsTask: UpdateCredentialSetTask, replyTo: ActorRef): Unit = {
    val credentialsSet = credentialsTask.credentialsData
    val credentialsTimestamp = credentialsTask.timestamp
    log.info(s"Updating credentials, Sets:= ${credentialsSet.name}, Revision:= $credentialsTimestamp")
    credentialsManager.updateCredentials(credentialsSet, credentialsTimestamp).ask()(askTimeout, self)
      .map {
        case CredentialsSetUpdated(newRevision, subnets) =>
          log.info(s"Updated credentials to new revision(timestamp):= $newRevision")
          replyTo ! CredentialsSetsUpdated(credentialsRevision = newRevision)
          // Only devices inside the subnets returned by the manager are re-interrogated, unlike
          // placement, which touches all devices.
          reinterrogateDevices(Some(subnets))
        case CredentialsIgnored(newRevision) =>
          log.info(s"Skipped credentials update, current revision(timestamp):= $newRevision, sent revision(timestamp):= $credentialsTimestamp")
          replyTo ! CredentialsSetsIgnored(credentialsRevision = newRevision, ignoredRevision = credentialsTimestamp)
      }.recover {
        case err =>
          replyTo ! CredentialsSetsUpdateFailed(ignoredRevision = credentialsTimestamp, reason = Some(err))
      }
  }

  private def removeCredentialsSet(credentialsTask: RemoveCredentialSetTask, replyTo: ActorRef): Unit = {
    val credentialsSetId = credentialsTask.credentialsId
    val credentialsTimestamp = credentialsTask.timestamp
    log.info(s"Removing credentials set ID:= $credentialsSetId, Revision:= $credentialsTimestamp")
    credentialsManager.removeCredentials(credentialsSetId, credentialsTimestamp).ask()(askTimeout, self)
      .map {
        case CredentialsSetRemoved(newRevision, subnets) =>
          log.info(s"Removed credentials - revision(timestamp):= $newRevision")
          replyTo ! CredentialsSetsRemoved(credentialsRevision = newRevision)
          reinterrogateDevices(Some(subnets))
        case CredentialsIgnored(newRevision) =>
          log.info(s"Skipped credentials removal, current revision(timestamp):= $newRevision, sent revision(timestamp):= $credentialsTimestamp")
          replyTo ! CredentialsSetsIgnored(credentialsRevision = newRevision, ignoredRevision = credentialsTimestamp)
        // A missing set is reported as an update failure carrying a GenericFailure rather than as
        // ignored.
        case CredentialsNotFound =>
          replyTo ! CredentialsSetsUpdateFailed(ignoredRevision = credentialsTimestamp, reason = Some(GenericFailure("Credentials not found")))
      }.recover {
        case err =>
          replyTo ! CredentialsSetsUpdateFailed(ignoredRevision = credentialsTimestamp, reason = Some(err))
      }
  }

  /**
   * Confirms the device exists in the store before monitoring starts. No reply is sent; errors are
   * only logged.
   */
  private def startMonitorDevice(deviceInfo: DeviceInfo): Unit = {
    askDeviceStore(FindDevice(deviceInfo.deviceId)) {
      case _: DeviceFound =>
        log.info(s"Starting monitor device, ID:= ${deviceInfo.deviceId}")
        devicesContainer ! StartMonitoringTask(deviceInfo)
      case _: NotFound =>
        log.error(s"Failed to start monitoring device with ID:=${deviceInfo.deviceId} - device does not exist.")
    } {
      case err => log.error(s"Failed to start monitoring device with ID:= ${deviceInfo.deviceId}", err)
    }
  }

  private def suspendDeviceMonitoring(deviceInfo: DeviceInfo, duration: Option[FiniteDuration]): Unit = {
    askDeviceStore(FindDevice(deviceInfo.deviceId)) {
      case _: DeviceFound =>
        log.info(s"Suspending device, ID:= ${deviceInfo.deviceId}")
        devicesContainer ! SuspendMonitoringTask(deviceInfo, duration)
      case _: NotFound =>
        log.error(s"Failed to suspend device with ID:=${deviceInfo.deviceId} - device does not exist.")
    } {
      case err => log.error(s"Failed to suspend device with ID:= ${deviceInfo.deviceId}", err)
    }
  }

  private def onSuccessfulInterrogation(reportCard: InterrogationReportCard): Unit = {
    // The upsert stores the interrogated device info. Only DeviceUpdated triggers jobs; a
    // DeviceAdded answer (for example, if the device was removed meanwhile) fails the match and is
    // only logged as an error.
    askDeviceStore(UpsertDevice(reportCard.deviceInfo)) {
      case _: DeviceUpdated =>
        log.info(s"Sending Request for run jobs on device ${reportCard.deviceInfo.fullName}")
        devicesContainer ! RunMonitoringJobs(reportCard.deviceInfo)

        // The report card goes to the reporter only after jobs are requested, and only on a
        // successful store update.
        reporter ! reportCard
    } {
      case err =>
        log.error(s"Failed to update device:= ${reportCard.deviceInfo.deviceId} interrogation results:= $reportCard", err)
    }
  }

  private def onInterrogationFailure(reportCard: InterrogationReportCard, failure: DeviceInterrogationFailure): Unit = {
    log.info(s"Failed to interrogate device:= ${reportCard.deviceInfo.fullName}, Failure reason:= $failure")
    // A failed interrogation is reported but starts no jobs and gets no retry here.
    reporter ! reportCard
  }

  private def onDataCollectionSuccess(device: DeviceInfo, metrics: Set[Metric], interval: Option[FiniteDuration]): Unit = {
    log.debug(s"Received metrics to report from deviceID:= ${device.deviceId}")
    reporter ! ReportMetric(device, metrics, interval)
  }

  private def onDataCollectionFailure(device: DeviceInfo, error: CommandFailure): Unit = {
    log.debug(s"Received data collection failure from deviceID:= ${device.deviceId}, Failure:= $error.")
    // Only the failure's cause is passed on; the error handler decides what to do with it.
    errorHandler ! CollectorErrorHandler.HandleMonitoringCommandError(device, error.cause)
  }

  private def reinterrogateDevices(filter: Option[Set[Subnet]]): Unit = {
    /*
     * Filter devices who were affected by credentials set changing.
     * if the filter is None, the function will indicate that the credentials set is relevant for the provided device
     * @param device device to check
     * @return true if credentials set is relevant for the device, otherwise false
     */
    def shouldReinterrogate(device: DeviceInfo): Boolean = {
      // None makes forall return true, so every device qualifies. Some(set) needs at least one
      // subnet for which isInRange is true for the device address, so Some of an empty set selects
      // no device.
      filter.forall(subNets => subNets.exists(_.isInRange(device.ipAddress)))
    }

    (deviceStore ? FindAll).mapTo[StoreResponse].map {
      // Any store answer other than AllDevices raises a MatchError and ends in the logged failure
      // below.
      case AllDevices(devices) => devices.foreach { device =>
        if (shouldReinterrogate(device)) {
          reinterrogate(device)
        }
      }
    }
      .failed.foreach { err => log.error("Failed to get all devices.", err) }
  }

  private def reinterrogate(device: DeviceInfo): Unit = {
    // Monitoring stops before credentials are looked up. If none are found, the device stays
    // stopped until another interrogation succeeds, because only onSuccessfulInterrogation
    // restarts jobs.
    devicesContainer ! StopMonitoringTask(device)
    credentialsManager.getDetails(device.ipAddress).ask()(askTimeout, self).map {
      deviceDetails =>
        if (deviceDetails.details.nonEmpty) {
          log.info(s"Restarting device:= (${device.fullName}) monitoring.")
          devicesContainer ! InterrogateDevice(device, specialCredentials(deviceDetails.details))
        } else {
          log.info(s"Failed to find credentials for device:= (${device.fullName}).")
        }
    }.failed.foreach { err =>
      log.error(s"Failed to get credentials for device:= ${device.fullName}.", err)
    }
  }

  /**
   * s handles store answers and f handles failures, including a MatchError from answers s lacks.
   * Callers ignore the returned future, so f is the only place errors surface.
   */
  private def askDeviceStore(t: StoreRequest)(s: PartialFunction[StoreResponse, Unit])(f: PartialFunction[Throwable, Unit]): Future[Unit] = {
    (deviceStore ? t).mapTo[StoreResponse].map(s).recover(f)
  }

  /**
   * Takes the first HTTPS details in set iteration order and, within it, the first ApiKey, giving
   * a map with at most one API_KEY_TAG entry. If that HTTPS entry has no ApiKey, the result is
   * empty even when other entries do.
   */
  private def specialCredentials(details: Set[ConnectionDetails]): Map[String, String] = {
    details.collectFirst {
      case HttpsConnectionDetails(credentials) => credentials.collectFirst {
        case ApiKey(key) => API_KEY_TAG -> key
      }
    }.flatten.toMap
  }
}

object DeviceRegistryActor {
  /**
   * Name under which the actor is expected to be created.
   */
  val name = "DeviceRegistryActor"

  def props(
    deviceStore: ActorRef,
    credentialsManager: CredentialsManager,
    reporter: ActorRef,
    errorHandler: ActorRef,
    devicesContainer: ActorRef)(implicit metricMeasurer: MetricMeasurer): Props = {
    // The implicit metricMeasurer in scope is passed through to the actor's constructor.
    Props(new DeviceRegistryActor(deviceStore, credentialsManager, reporter, errorHandler, devicesContainer))
  }
}
