/*
 * Declares a parameterless case class that is one variant of PromptMode.
 */
package com.daldatix.ssh.utils

case class LearnMode() extends PromptMode
