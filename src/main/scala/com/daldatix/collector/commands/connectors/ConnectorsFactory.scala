/*
 * Builds the Akka actors that talk to a device over HTTPS, SSH and file copy, one child actor per
 * requested protocol. Device parameters are first reduced to ConnectorsConfigurationParameters
 * (optional HTTP/HTTPS ports, SSH timeout and port). One SshConfiguration is then assembled from
 * the Typesafe config plus a PTY YAML file and shared by the SSH and copy actors. Each protocol's
 * Props is spawned under the caller's ActorRefFactory, and the result maps each recognised
 * protocol to its ConnectorRef.
 */
package com.daldatix.collector.commands.connectors

import java.util.UUID

import akka.actor._
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.daldatix.apidata.device.DeviceParameter
import com.daldatix.collector.CollectionProperties
import com.daldatix.collector.commands.connectors.copy.{ CopyActor, SshFileCopyClient }
import com.daldatix.collector.commands.connectors.http.{ HttpActor, HttpConfig, HttpConfiguration }
import com.daldatix.collector.commands.connectors.ssh.{ SshActor, SshConfiguration }
import com.daldatix.collector.knowledge.KnowledgeReader
import com.daldatix.ssh.utils.SshPtyConfiguration
import com.daldatix.ssh.utils.SshPtyConfigurationYamlProtocol._
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging
import net.jcazevedo.moultingyaml._
import org.joda.time.{ Duration => JodaDuration }

import scala.concurrent.duration._
import scala.util.control.NonFatal

/**
 * This class manages the creation of the various connectors available.
 */
class ConnectorsFactory(collectionProperties: CollectionProperties, config: TypesafeConfiguration, materializer: ActorMaterializer)(
    implicit metricMeasurer: MetricMeasurer) extends StrictLogging {

  implicit private val timeOut = Timeout(5 seconds)

  def create(deviceParameters: Map[String, DeviceParameter[_]], parent: ActorRefFactory,
             protocols: Set[ConnectorProtocol]): Map[ConnectorProtocol, ConnectorRef] =
    // Convenience overload that keeps overrideSSHTimeout at false, so the device's own SSH timeout
    // is used.
    create(ConnectorsConfigurationParameters(deviceParameters, config), parent, protocols)

  /**
   * Creates all the connectors to be used.
   */
  def create(parameters: ConnectorsConfigurationParameters, parent: ActorRefFactory,
             protocols: Set[ConnectorProtocol], overrideSSHTimeout: Boolean = false): Map[ConnectorProtocol, ConnectorRef] = {
    // Built once per call, even when only HTTP is requested, so the PTY YAML file is read on every
    // create call.
    val configuration = createCommonSshProps(parameters, overrideSSHTimeout)

    def createConnector(protocol: ConnectorProtocol): Option[ConnectorRef] = {
      val props = protocol match {
        // HTTP connectors are always created with the "https" scheme, so the port list comes from
        // the HTTPS sources only.
        case HttpActor.HttpProtocol ⇒ Some(createHttpActorProps("https", parameters))
        case SshActor.SshProtocol ⇒ Some(createSshActorProps(configuration))
        case CopyActor.CopyProtocol ⇒ Some(createCopyActorProps(configuration))
        case _ ⇒ None
      }
      // Unmatched protocols yield None and create no actor.
      props map { p ⇒ new ConnectorRef(protocol, parent.actorOf(p, actorName(protocol.name))) }
    }

    // We need to filter protocols for which we don't have connectors. This happens when we pass protocols from the outside (commands) that are not
    // technically matching any connector.
    protocols.flatMap { protocol ⇒ createConnector(protocol).map { connector ⇒ (protocol, connector) } }.toMap
  }

  /**
   * A random UUID suffix, e.g. "ssh-<uuid>", keeps names unique when create runs several times
   * under the same parent, where a repeated name would make actorOf fail.
   */
  private def actorName(baseName: String) = s"$baseName-${UUID.randomUUID()}"

  private def createCommonSshProps(parameters: ConnectorsConfigurationParameters, overrideSSHTimeout: Boolean = false): SshConfiguration = {
    // When overrideSSHTimeout is true, any device-supplied timeout is ignored in favour of the
    // configured default.
    val sshTimeout = if (overrideSSHTimeout) config.getDuration(SshConfiguration.DEFAULT_SSH_CONNECTION_TIMEOUT).toMillis else parameters.sshTimeout

    SshConfiguration(
      clientTimeout = config.getDuration(SshConfiguration.DEFAULT_SSH_CLIENT_CONNECTION_TIMEOUT).toMillis,
      commandTimeout = sshTimeout,
      sshPort = parameters.sshPort,
      concurrencyLevel = config.getInt("collector.clients.ssh.concurrency-level"),
      maxOpenTime = config.getDuration("collector.clients.ssh.max-open-time"),
      graceOpenTime = config.getDuration("collector.clients.ssh.grace-open-time"),
      retries = config.getLong("collector.clients.ssh.number-of-connect-retries"),
      sleepBetweenRetries = config.getDuration("collector.clients.ssh.sleep-between-connect-retries"),
      tcpTimeout = config.getDuration("collector.clients.tcp-connection.try-connect-timeout"),
      ptyLinesConfigurations = sshPtyConfigurations())
  }

  private def createSshActorProps(configuration: SshConfiguration) =
    SshActor.props(configuration)

  private def createCopyActorProps(configuration: SshConfiguration) =
    CopyActor.props(configuration, SshFileCopyClient.build)

  private def createHttpActorProps(scheme: String, parameters: ConnectorsConfigurationParameters) = {
    val concurrencyLevel = config.getInt("collector.clients.http.concurrency-level")
    val lowCreditThreshold = config.getInt("collector.clients.http.low-credit-threshold")
    val tcpTimeout = config.getDuration("collector.clients.tcp-connection.try-connect-timeout")

    // Ports are merged as a set, so duplicates collapse: if the collection properties list 8443
    // and the device also gives 8443, it is tried once. The order after toSeq is not defined by
    // the set.
    val portsToTry = scheme.toLowerCase match {
      case "http" ⇒ collectionProperties.httpPorts.toSet + HttpConfig.DEFAULT_HTTP_PORT ++ parameters.httpPort.toSet
      case "https" ⇒ collectionProperties.httpsPorts.toSet + HttpConfig.DEFAULT_HTTPS_PORT ++ parameters.httpsPort.toSet
      // Only "http" and "https", in any letter case, are accepted.
      case _ ⇒ throw new IllegalArgumentException(s"Illegal HTTP scheme: $scheme")
    }

    val configuration = HttpConfiguration(portsToTry.toSeq, concurrencyLevel, tcpTimeout, lowCreditThreshold)
    HttpActor.props(configuration, scheme, materializer)
  }

  private def sshPtyConfigurations(): Seq[SshPtyConfiguration] = {
    val baseKnowledgePath = config.getString("collector.knowledge.base-directory")
    val reader = new KnowledgeReader()
    // Any non-fatal failure to read or parse the file is logged and replaced by an empty list, so
    // connectors still start. Fatal errors are not recovered and are rethrown by get.
    reader.readFile(s"$baseKnowledgePath/config/ssh-pty.yaml")
      .map(rawYaml ⇒ rawYaml.parseYaml.convertTo[Seq[SshPtyConfiguration]])
      .recover {
        case NonFatal(e) ⇒ {
          logger.warn("Failed to read SSH PTY configuration. Using default values.", e)
          Seq()
        }
      }
      .get
  }
}

/**
 * Resolved per-device connection settings. A None port means the device gave no usable value, and
 * sshTimeout is in milliseconds.
 */
case class ConnectorsConfigurationParameters(httpPort: Option[Int], httpsPort: Option[Int], sshTimeout: Long, sshPort: Int)

object ConnectorsConfigurationParameters {
  import SshConfiguration.{ SSH_PORT, DEFAULT_SSH_PORT }

  /**
   * A port is kept only when the parameter's value is an Int; any other value type becomes None.
   * The SSH timeout falls back to the configured default duration, and the SSH port falls back to
   * DEFAULT_SSH_PORT.
   */
  def apply(deviceParameters: Map[String, DeviceParameter[_]], config: TypesafeConfiguration): ConnectorsConfigurationParameters = ConnectorsConfigurationParameters(
    httpPort = deviceParameters.get(HttpConfig.HTTP_PORT).map(_.value).collect { case i: Int ⇒ i },
    httpsPort = deviceParameters.get(HttpConfig.HTTPS_PORT).map(_.value).collect { case i: Int ⇒ i },
    sshTimeout = deviceParameters.getParameter(SshConfiguration.SSH_CONNECTION_TIMEOUT, new JodaDuration(config.getDuration(SshConfiguration.DEFAULT_SSH_CONNECTION_TIMEOUT).toMillis)).getMillis,
    sshPort = deviceParameters.getParameter(SSH_PORT, DEFAULT_SSH_PORT))
}
