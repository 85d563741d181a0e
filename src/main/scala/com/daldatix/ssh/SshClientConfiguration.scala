package com.daldatix.ssh

import com.daldatix.ssh.shell.ExpectExpression
import com.daldatix.ssh.utils.{Credentials, PromptMode, SshPtyConfiguration}

/**
 * How the clients of one device connect and run commands.
 *
 * @param credentials         the first is used
 * @param prompt              the shell prompt; null learns it from the device
 * @param connectionTimeout   ms allowed to connect and to authenticate, and for each command
 * @param expectExpressions   answers to pager or question lines; null for none
 * @param retries             further connect attempts after a connect failure or timeout
 * @param sleepBetweenRetries ms between two connect attempts
 */
class SshClientConfiguration(
  credentials: java.util.List[Credentials],
  executionMethod: ExecutionMethod,
  prompt: PromptMode,
  connectionTimeout: Long,
  expectExpressions: java.util.List[_ <: ExpectExpression],
  lineValidators: Seq[types.LineValidator],
  retries: Long,
  sleepBetweenRetries: Long,
  ptyConfigurations: Seq[SshPtyConfiguration]) {

  def getCredentials: java.util.List[Credentials] = credentials

  def getExecutionMethod: ExecutionMethod = executionMethod

  def getPrompt: PromptMode = prompt

  def getConnectionTimeout: Long = connectionTimeout

  def getExpectExpressions: java.util.List[_ <: ExpectExpression] =
    Option(expectExpressions).getOrElse(java.util.Collections.emptyList[ExpectExpression]())

  def getLineValidators: Seq[types.LineValidator] = lineValidators

  def getRetries: Long = retries

  def getSleepBetweenRetries: Long = sleepBetweenRetries

  def getPtyConfigurations: Seq[SshPtyConfiguration] = ptyConfigurations
}

/**
 * How one command is run on an open connection.
 */
trait ExecutionMethod {
  def execute(connector: SshConnector, command: String, timeout: Long,
              expectExpressions: java.util.List[_ <: ExpectExpression]): String
}

/**
 * Types the command into the device's shell and returns what it prints up to the next prompt.
 */
class DefaultExecutionMethod extends ExecutionMethod {
  override def execute(connector: SshConnector, command: String, timeout: Long,
                       expectExpressions: java.util.List[_ <: ExpectExpression]): String =
    connector.executeCommand(command, timeout, expectExpressions)
}
