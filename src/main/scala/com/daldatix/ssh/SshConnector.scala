package com.daldatix.ssh

import java.io.{InputStream, OutputStream}

import com.daldatix.ssh.shell.ExpectExpression

/**
 * An open SSH connection to a device, that runs commands and moves files.
 */
trait SshConnector {

  /**
   * Runs a command and returns its output, one line per line the device printed.
   */
  def executeCommand(cmd: String, timeout: Long, extraExpressions: java.util.List[_ <: ExpectExpression]): String

  /**
   * Runs a command, handing each line of its output to lineHandler, which may answer it.
   */
  def executeCommand(cmd: String, timeout: Long, lineHandler: SshCommandResponseGenerator,
                     extraExpressions: java.util.List[_ <: ExpectExpression]): Unit

  def getServerVersion: String

  /**
   * A channel tunnelled through the connection to remoteHost:remotePort, as seen from the device.
   */
  def getRemoteChannel(remoteHost: String, remotePort: Int): RemoteChannel

  def getDeviceSshHostKey: String

  def fetchFiles(localDirectory: String, filePaths: java.util.List[String]): Unit

  def copyFilesToServer(localFiles: java.util.List[String], remoteDirectory: String, attr: FileAttributes): Unit
}

/**
 * Receives the output of a command line by line. A non-empty answer is sent to the device.
 */
trait SshCommandResponseGenerator {
  def getResponseForLine(line: String): String

  def dropLines(n: Int): Unit
}

trait RemoteChannel {
  def getInputStream: InputStream

  def getOutputStream: OutputStream

  def close(): Unit
}

/**
 * What one connection needs. A null privateKey selects password authentication. maxConnTime (ms)
 * bounds the connect wait and the authentication wait.
 */
case class SshConnectionConfig(
  host: String,
  port: Int,
  user: String,
  password: String,
  privateKey: String,
  privateKeyPassphrase: String,
  maxConnTime: Long,
  fileTransferProtocol: FileTransferProtocol.Value = FileTransferProtocol.SCP) {

  /**
   * Reports the host key seen by the shared client for this host and port.
   */
  val sshkeyVerifier: UberSshServerKeyVerifier = new UberSshServerKeyVerifier(host, port)
}

object FileTransferProtocol extends Enumeration {
  val SCP, SFTP = Value
}

/**
 * Permissions given to files copied to a device.
 */
case class FileAttributes(owner: FileAttributes.Perm.Value, group: FileAttributes.Perm.Value, other: FileAttributes.Perm.Value)

object FileAttributes {

  object Perm extends Enumeration {
    val READ, READ_WRITE, READ_WRITE_EXECUTE = Value
  }

}
