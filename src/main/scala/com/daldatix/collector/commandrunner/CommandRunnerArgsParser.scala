package com.daldatix.collector.commandrunner

import java.io.File

import scopt.Read

import CommandRunnerAction._

object CommandRunnerAction extends Enumeration {
  type CommandRunnerAction = Val

  protected case class Val(argName: String, description: String) extends super.Val

  /**
   * The cast works only because every member is built with Val; a member made with plain Value
   * would throw ClassCastException.
   */
  implicit def valueToCommandRunnerActionVal(x: Value): CommandRunnerAction = x.asInstanceOf[CommandRunnerAction]

  val ParseOnly = Val("parse-only", " parse input without executing a remote operation.")

  val FullCommand = Val(
    "full-command",
    """ execute a full command (both remote operations and parsers) on a remote device.
 either executes a single command or a full directory of commands.
 can use multiple credentials""")

  val Test = Val("test", " test a command with pre-defined inputs and expected outputs")

  val CompileOnly = Val("compile-only", " compile only command")

  /**
   * withName matches the val's field name, such as "ParseOnly", not argName; an unknown name
   * throws NoSuchElementException.
   */
  implicit val actionRead: Read[CommandRunnerAction.Value] = Read.reads(CommandRunnerAction.withName)
}

case class CompileOnlyActionConfig(
                                                           sourceFile: File = null)
