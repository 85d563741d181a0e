package com.daldatix.ssh

import java.net.InetAddress

import com.typesafe.scalalogging.StrictLogging

import scala.collection.mutable
import scala.util.control.NonFatal

/**
 * Pool of at most maxConcurrentSessions shell sessions to one device port. An idle session is
 * reused until it comes within graceOpenTime of maxOpenTime (ms since it was opened); then it is
 * closed, so no command starts on a session about to be retired.
 */
class PortConnectionManager(address: InetAddress, port: Int, maxConcurrentSessions: Int, maxOpenTime: Long,
                            graceOpenTime: Long) extends StrictLogging {

  private val idle = mutable.Queue[SshClient]()
  private val busy = mutable.Set[SshClient]()

  def getHostAddress(): String = address.getHostAddress

  def getMaxConcurrentSessions: Int = maxConcurrentSessions

  def getNumberOfUsedClients: Int = synchronized(busy.size)

  /**
   * Opens a session, throwing why it could not (for example SshAuthenticationFailureException). The
   * open session is kept for later commands.
   */
  def checkConnectivity(configuration: SshClientConfiguration): Unit = {
    val client = new SshClient(address, port, configuration)
    client.connect()
    synchronized(idle.enqueue(client))
  }

  /**
   * A session for one command, to be given back with returnClient; null when all are busy. A new
   * session that fails to open is returned unconnected.
   */
  def getClient(configuration: SshClientConfiguration): SshClient = {
    val (client, isNew) = synchronized {
      idle.dequeueAll(c => !c.isConnected || retiring(c)).foreach(_.disconnect())
      val picked =
        if (idle.nonEmpty) (idle.dequeue(), false)
        else if (busy.size < maxConcurrentSessions) (new SshClient(address, port, configuration), true)
        else (null, false)
      Option(picked._1).foreach(busy += _)
      picked
    }
    if (isNew) {
      try client.connect()
      catch {
        case NonFatal(e) => logger.warn(s"Failed to open SSH session to ${getHostAddress()}:$port: ${e.getMessage}")
      }
    }
    client
  }

  /**
   * Takes back a session handed out by getClient; false if it was not. A closed or retiring session
   * is dropped.
   */
  def returnClient(client: SshClient): Boolean = synchronized {
    if (!busy.remove(client)) false
    else {
      if (client.isConnected && !retiring(client)) idle.enqueue(client) else client.disconnect()
      true
    }
  }

  /**
   * Closes every session, busy ones included.
   */
  def resetConnections(): Unit = synchronized {
    (idle ++ busy).foreach(_.disconnect())
    idle.clear()
    busy.clear()
  }

  private def retiring(client: SshClient): Boolean =
    System.currentTimeMillis() - client.openedAt + graceOpenTime >= maxOpenTime
}
