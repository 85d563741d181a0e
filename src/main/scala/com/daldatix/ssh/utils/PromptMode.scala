package com.daldatix.ssh.utils

import java.util.regex.Pattern

/**
 * How SshIO finds the shell prompt when a session starts: LearnMode learns it from the device,
 * RegexPrompt gives it.
 */
trait PromptMode

case class RegexPrompt(pattern: Pattern) extends PromptMode

/**
 * The prompt SshIO waits for after each command.
 */
sealed trait PromptType

case class RegexPromptType(prompt: Pattern) extends PromptType

case class ExactStringPromptType(prompt: String) extends PromptType
