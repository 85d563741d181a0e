package com.daldatix.ssh

import java.io.IOException

/**
 * Base of the failures to open or use an SSH connection. SshdConnector rethrows these unchanged and
 * wraps any other failure of the session setup in one.
 */
class SshClientException(message: String, cause: Throwable = null) extends Exception(message, cause)

class SshClientOpenConnectionException(message: String, host: String, port: Int, cause: Throwable)
  extends SshClientException(message, cause)

class SshConnectionTimeoutException(timeout: Long)
  extends SshClientException(s"SSH connection not established within $timeout ms")

class SshConnectivityFailureException(remoteHost: String, remotePort: Int, cause: Throwable)
  extends SshClientException(s"Failed to open a channel to $remoteHost:$remotePort", cause)

class SshAuthenticationFailureException(host: String, user: String, cause: Throwable = null)
  extends SshClientException(s"Authentication of user '$user' on $host failed", cause)

class SshHostkeyVerificationFailureException(host: String, user: String, hostKey: String)
  extends SshClientException(s"Host key of $host was not verified for user '$user' (last key seen: $hostKey)")

class SshKeyFormatException(message: String, cause: Throwable) extends SshClientException(message, cause)

/**
 * Failure of a command sent in an open shell.
 */
class CommandExecutionException(message: String, cause: Throwable = null) extends Exception(message, cause)

class CommandExecutionIOException(cause: IOException) extends CommandExecutionException(cause.getMessage, cause)

class CommandExecutionTimeoutException(message: String, host: String, timeout: Long)
  extends CommandExecutionException(s"$message (timeout $timeout ms)")
