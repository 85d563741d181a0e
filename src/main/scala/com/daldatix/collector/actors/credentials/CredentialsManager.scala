/*
 * Keeps credential sets in actor memory and answers, for a device IP address, which SSH, copy and
 * HTTP credentials apply to it. Callers use the CredentialsManager wrapper, whose methods send
 * private request messages to DelegateActor; all but remove-all expect a CredentialsStoreResponse
 * back. Each set is stored by id with a revision. Place, update and remove take effect only when
 * the proposed revision is strictly higher than the stored one; otherwise CredentialsIgnored
 * reports the current revision. The one mutable map is owned by the actor, so all reads and writes
 * go through its mailbox one message at a time.
 */
package com.daldatix.collector.actors.credentials

import akka.actor.ActorRef
import com.daldatix.apidata.collector.clients.{CredentialSet, Credentials, HttpCredentials, SshCredentials}
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.collector.commands.connectors.copy.CopyActor.CopyConnectionDetails
import com.daldatix.collector.commands.connectors.http.HttpActor.HttpsConnectionDetails
import com.daldatix.collector.commands.connectors.messages.ConnectionDetails
import com.daldatix.collector.commands.connectors.ssh.SshActor.SshConnectionDetails
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.akka.{CustomActorRef, CustomActorRefBuilder, CustomActorRefSender, ResponsiveCustomActorRefSender}
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.collection.mutable

/**
 * Typed front for the store actor, built only through the companion's builder because the
 * constructor is private.
 */
class CredentialsManager private(override protected val delegate: ActorRef) extends CustomActorRef {
  import CredentialsManager._

  /**
   * The reply carries one SSH, one copy and one HTTP details entry for the address, each possibly
   * with no credentials.
   */
  def getDetails(ipAddress: String): ResponsiveCustomActorRefSender[DeviceConnectionDetails] =
    withResponse[DeviceConnectionDetails](GetConnectionDetails(ipAddress))

  /**
   * Replaces the whole store with these sets if the revision beats every stored revision.
   */
  def placeCredentials(credentialSets: Seq[CredentialSet], revision: Long): ResponsiveCustomActorRefSender[CredentialsStoreResponse] =
    withResponse[CredentialsStoreResponse](PlaceCredentialsSets(credentialSets, revision))

  def updateCredentials(credentialSet: CredentialSet, revision: Long): ResponsiveCustomActorRefSender[CredentialsStoreResponse] =
    withResponse[CredentialsStoreResponse](UpdateCredentialsSet(credentialSet, revision))

  def removeCredentials(setId: Long, revision: Long): ResponsiveCustomActorRefSender[CredentialsStoreResponse] =
    withResponse[CredentialsStoreResponse](RemoveCredentialsSet(setId, revision))

  /**
   * Sent without expecting a reply, and applied with no revision check.
   */
  def removeAllCredentials(): CustomActorRefSender =
    noResponse(RemoveAllCredentials)
}

object CredentialsManager {

  /** Creates a [[CustomActorRef]] builder for [[CredentialsManager]]. **/
  def builder(metricMeasurer: MetricMeasurer): CustomActorRefBuilder[CredentialsManager] =
    CustomActorRefBuilder(() => new DelegateActor(metricMeasurer), new CredentialsManager(_))

  /**
   * Pairs a stored set with the revision it was written under, which later requests are compared
   * against.
   */
  private[credentials] case class RevisionedCredentialsSet(set: CredentialSet, revision: Long)

  class DelegateActor(val metricMeasurer: MetricMeasurer) extends InstrumentedActor with UnhandledMessageListener {

    /**
     * Keyed by the set's id, so a set whose id is empty is never stored.
     */
    private val credentialsStore: mutable.Map[Long, RevisionedCredentialsSet] = mutable.Map()

    override def receive: Receive = {
      case PlaceCredentialsSets(credentialSets, revision) => sender ! placeCredentialsSets(credentialSets, revision)
      case UpdateCredentialsSet(credentialSet, revision) => sender ! updateCredentials(credentialSet, revision)
      case RemoveCredentialsSet(credentialsSetId, revision) => sender ! removeCredentials(credentialsSetId, revision)
      case GetConnectionDetails(ipAddress) =>
        log.debug(s"got credential request for $ipAddress ")
        val detailsSet: Set[ConnectionDetails] = Set(
          getSshConnectionDetails(ipAddress),
          getCopyConnectionDetails(ipAddress),
          getHttpCredentials(ipAddress))
        log.debug(s"Credentials found: ${detailsSet.nonEmpty} for device: $ipAddress")
        sender ! DeviceConnectionDetails(ipAddress, detailsSet)
      // Clears the store and sends nothing back.
      case RemoveAllCredentials => removeAllCredentials()
    }

    def placeCredentialsSets(credentialSets: Seq[CredentialSet], proposedRevision: Long): CredentialsStoreResponse = {
      val currentRevisions = credentialsStore.values.map(_.revision).toSeq
      // An empty store counts as revision 0. For example, with stored revisions 3 and 5, proposing
      // 5 yields CredentialsIgnored(5), while proposing 6 replaces everything.
      val maxCurrentRevision = if (currentRevisions.nonEmpty) currentRevisions.max else 0L

      // Check if the given revision is higher than existing (optimistic locking)
      if (proposedRevision > maxCurrentRevision) {

        // Clear the store
        removeAllCredentials()

        // And put the given values in the store
        credentialSets.foreach(cs => {
          // Sets with no id are dropped. If two sets share an id, the later one in the sequence
          // overwrites the earlier.
          cs.id.foreach(id => credentialsStore.put(id, RevisionedCredentialsSet(cs, proposedRevision)))
        })

        CredentialsPlaced(proposedRevision)
      } else {
        // Return not modified
        CredentialsIgnored(maxCurrentRevision)
      }
    }

    def updateCredentials(credentialSet: CredentialSet, proposedRevision: Long): CredentialsStoreResponse = {

      // A set with no id, or with an id not yet stored, is compared against revision 0.
      val currentCredentialsSet: Option[RevisionedCredentialsSet] = credentialSet.id.flatMap(credentialsStore.get)
      val currentRevision = currentCredentialsSet.map(_.revision).getOrElse(0L)

      if (proposedRevision > currentRevision) {

        // Put the given values in the store
        credentialSet.id.foreach(id => credentialsStore.put(id, RevisionedCredentialsSet(credentialSet, proposedRevision)))

        // Reports the subnets of both the replaced set and the new one, since devices in either
        // may now resolve differently.
        CredentialsSetUpdated(proposedRevision, findAffectedSubnets(currentCredentialsSet, credentialSet))
      } else {
        CredentialsIgnored(currentRevision)
      }
    }

    /**
     * Removes one set by id. An unknown id gives CredentialsNotFound, whatever the revision.
     */
    def removeCredentials(credentialsSetId: Long, proposedRevision: Long): CredentialsStoreResponse = {
      credentialsStore.get(credentialsSetId) match {
        case Some(credentialsSet) =>
          // An equal revision does not remove: with a stored revision of 4, proposing 4 returns
          // CredentialsIgnored(4).
          if (proposedRevision > credentialsSet.revision) {

            val currentCredentialsSet: Option[RevisionedCredentialsSet] = credentialsStore.remove(credentialsSetId)

            // Turns the optional removed set into its subnets, or an empty set if nothing was
            // removed.
            val affectedSubnets = currentCredentialsSet.map(_.set.subnets.map(_.subnet)).toSet.flatten

            CredentialsSetRemoved(proposedRevision, affectedSubnets)
          } else {
            CredentialsIgnored(credentialsSet.revision)
          }
        case None => CredentialsNotFound
      }
    }

    def removeAllCredentials(): Unit =
      credentialsStore.clear()

    // *******************
    // Helper functions

    def getSshConnectionDetails(ipAddress: String): SshConnectionDetails = {
      // Keeps only the SSH credentials from every set whose subnets cover the address.
      val credentials = filterCredentialsByIp(ipAddress).collect({ case x: SshCredentials => x })
      SshConnectionDetails(credentials)
    }

    def getCopyConnectionDetails(ipAddress: String): CopyConnectionDetails =
      // Copy connections reuse exactly the SSH credentials found for the address.
      CopyConnectionDetails(getSshConnectionDetails(ipAddress).credentials)

    def getHttpCredentials(ipAddress: String): HttpsConnectionDetails = {
      val credentials = filterCredentialsByIp(ipAddress).collect({ case x: HttpCredentials => x })
      HttpsConnectionDetails(credentials)
    }

    def filterCredentialsByIp(ipAddress: String): Set[Credentials] = {
      credentialsStore.values.collect {
        // A set matches if any of its subnets contains the address. Credentials from all matching
        // sets are merged, and toSet drops duplicates.
        case set if set.set.subnets.map(_.subnet).exists(_.isInRange(ipAddress)) => set.set.credentials
      }.flatten.toSet
    }

    /**
     * Union of the old and new subnets. For example, a stored set with {A, B} replaced by one with
     * {B, C} gives {A, B, C}. With no stored set, only the new subnets are returned.
     */
    def findAffectedSubnets(stored: Option[RevisionedCredentialsSet], proposed: CredentialSet): Set[Subnet] = {
      val storedSubnets = stored.map(_.set.subnets.map(_.subnet)).toSet.flatten
      val givenSubnets = proposed.subnets.map(_.subnet)

      storedSubnets ++ givenSubnets
    }
  }

  /**
   * Requests stay private, so they can only be sent through the wrapper's methods.
   */
  sealed private trait CredentialsStoreRequest

  final private case class GetConnectionDetails(ipAddress: String) extends CredentialsStoreRequest
  final private case class PlaceCredentialsSets(credentialSets: Seq[CredentialSet], revision: Long) extends CredentialsStoreRequest
  final private case class UpdateCredentialsSet(credentialSet: CredentialSet, revision: Long) extends CredentialsStoreRequest
  final private case class RemoveCredentialsSet(credentialsSetId: Long, revision: Long) extends CredentialsStoreRequest
  private object RemoveAllCredentials extends CredentialsStoreRequest

  // **************************** RESPONSES

  sealed trait CredentialsStoreResponse

  final case class CredentialsPlaced(credentialsRevision: Long) extends CredentialsStoreResponse
  final case class CredentialsSetUpdated(credentialsRevision: Long, affectedSubnets: Set[Subnet]) extends CredentialsStoreResponse
  final case class CredentialsSetRemoved(credentialsRevision: Long, affectedSubnets: Set[Subnet]) extends CredentialsStoreResponse
  final case class CredentialsIgnored(credentialsRevision: Long) extends CredentialsStoreResponse
  final case class DeviceConnectionDetails(ipAddress: String, details: Set[ConnectionDetails]) extends CredentialsStoreResponse

  /**
   * Returned only by removal, when no stored set has the given id.
   */
  object CredentialsNotFound extends CredentialsStoreResponse
}
