package com.daldatix.ssh.utils.transfer

import com.daldatix.ssh.utils.SshdKeyPairProvider
import org.apache.sshd.client.session.ClientSession

/**
  * SSH client authentication providers.
  */

sealed trait SshClientAuthenticationMethod {
  /**
    * Adds authentication method to the specified SSH client session.
    * @param session - client session
    */
  def addAuthenticationMethod(session: ClientSession)
}

/**
  * Password-based authentication
  * @param password - the password to be used for connecting to the remote server
  */
case class PasswordAuthentication(password : String) extends SshClientAuthenticationMethod {
  /**
   * Only registers the password on the session; nothing is sent until the session authenticates.
   */
  override def addAuthenticationMethod(session: ClientSession) = {
    session.addPasswordIdentity(password)
  }
}

/**
  * Authenticates a user for SSH client session using a private key-public key pair.
  * @param priv - the private key
  * @param passphrase - passphrase to the private key
  */
case class KeyPairAuthentication(priv: String, passphrase: String) extends SshClientAuthenticationMethod {
  override def addAuthenticationMethod(session: ClientSession) = {
    // A new provider is built on every call, so the key is parsed once per session.
    val keyPairProvider = new SshdKeyPairProvider(priv, passphrase)
    session.addPublicKeyIdentity(keyPairProvider.keyPair)
  }
}
