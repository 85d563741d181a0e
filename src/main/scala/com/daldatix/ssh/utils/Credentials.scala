package com.daldatix.ssh.utils

/**
 * Who logs in to a device.
 */
sealed trait Credentials

case class UsernamePasswordCredentials(username: String, password: String) extends Credentials

/**
 * A PEM private key, with the passphrase that decrypts it if it is encrypted.
 */
case class SshKeyCredentials(username: String, privateKey: String, passphrase: String) extends Credentials
