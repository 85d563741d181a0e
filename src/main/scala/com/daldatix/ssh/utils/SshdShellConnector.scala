package com.daldatix.ssh.utils

import com.daldatix.ssh.shell.ExpectExpression
import com.daldatix.ssh.{SshCommandResponseGenerator, SshConnectionConfig}
import org.apache.sshd.client.channel.ChannelShell

import scala.util.Try
import scala.util.control.NonFatal

/**
 * Runs commands in an interactive shell of the device, as a user at a terminal would: each command
 * is typed in and its output read until the prompt shows again. Construction connects, opens the
 * shell and finds the prompt, or closes the session and throws.
 */
class SshdShellConnector(connectionConfig: SshConnectionConfig, prompt: PromptMode,
                         expectExpressions: java.util.List[_ <: ExpectExpression],
                         ptyConfigurations: Seq[SshPtyConfiguration]) extends SshdConnector(connectionConfig) {

  private val channel: ChannelShell = clientSession.createShellChannel()

  private val shell: SshIO = try {
    ptyConfigurations.find(_.appliesTo(getServerVersion)).foreach(c => channel.setPtyLines(c.lines))
    channel.open().verify(connectionConfig.maxConnTime)
    new SshIO(channel.getInvertedOut, channel.getInvertedIn, connectionConfig.host, prompt, expectExpressions)
  } catch {
    case NonFatal(e) =>
      close()
      throw e
  }

  override def executeCommand(cmd: String, timeout: Long, lineHandler: SshCommandResponseGenerator,
                              extraExpressions: java.util.List[_ <: ExpectExpression]): Unit =
    shell.sendCommand(cmd, timeout, lineHandler, extraExpressions)

  def isOpen: Boolean = clientSession.isOpen && channel.isOpen

  def close(): Unit = {
    Try(channel.close(true))
    closeSession()
  }
}
