package com.daldatix.apidata.collector.clients

import com.daldatix.apidata.dataobjects.net.Subnet

/**
 * Something the collector logs in to a device with.
 */
sealed trait Credentials

sealed trait SshCredentials extends Credentials {
  /** The server's id of the credentials, when they came from the server. */
  def id: Option[Long]
}

case class SshUsernamePasswordCredentials(id: Option[Long], username: String, password: String) extends SshCredentials

object SshUsernamePasswordCredentials {
  def apply(username: String, password: String): SshUsernamePasswordCredentials =
    SshUsernamePasswordCredentials(None, username, password)
}

/**
 * @param key the private key, PEM encoded
 * @param passphrase the key's passphrase, empty for an unencrypted key
 */
case class SshKeyCredentials(id: Option[Long], username: String, key: String, passphrase: String) extends SshCredentials

object SshKeyCredentials {
  def apply(username: String, key: String, passphrase: String): SshKeyCredentials =
    SshKeyCredentials(None, username, key, passphrase)
}

sealed trait HttpCredentials extends Credentials

case class HttpBasicAuthentication(username: String, password: String) extends HttpCredentials

case class ApiKey(key: String) extends HttpCredentials

/**
 * A subnet that a credential set applies to.
 */
case class CredentialSetSubnet(subnet: Subnet)

/**
 * Credentials to use for every device whose address lies in one of the subnets.
 */
case class CredentialSet(id: Option[Long], name: String, subnets: Seq[CredentialSetSubnet], credentials: Seq[Credentials])
