package com.daldatix.ssh

import java.net.{InetSocketAddress, SocketAddress}
import java.security.PublicKey
import java.util.concurrent.ConcurrentHashMap

import org.apache.sshd.client.keyverifier.ServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.config.keys.PublicKeyEntry

/**
 * Accepts the host key of every server (devices are not known in advance) and records it by remote
 * address. The instance installed on the shared client (made without a host) records; an instance
 * made for one host and port reports what was recorded for that address since it was made.
 */
class UberSshServerKeyVerifier(host: String, port: Int) extends ServerKeyVerifier {

  import UberSshServerKeyVerifier.seenKeys

  def this() = this(null, 0)

  private val address: Option[SocketAddress] = Option(host).map(new InetSocketAddress(_, port))
  address.foreach(seenKeys.remove)

  override def verifyServerKey(session: ClientSession, remoteAddress: SocketAddress, serverKey: PublicKey): Boolean = {
    seenKeys.put(remoteAddress, PublicKeyEntry.toString(serverKey))
    true
  }

  /**
   * The host key in OpenSSH form ("ssh-rsa AAAA..."), or null if none was seen.
   */
  def getLastVerified: String = address.map(seenKeys.get).orNull

  /**
   * False until the key exchange with the host has reached the key check.
   */
  def getVerifiedSuccessfully: Boolean = getLastVerified != null
}

object UberSshServerKeyVerifier {
  private val seenKeys = new ConcurrentHashMap[SocketAddress, String]()
}
