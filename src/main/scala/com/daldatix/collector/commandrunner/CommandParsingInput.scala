package com.daldatix.collector.commandrunner

/**
  * Provides the inputs required for parsing a whole command, one per step and in the order of the steps.
  * On disk it is an input descriptor read and written by FileCommandParsingInputDao.
  *
  * @param steps the input of each step of the command.
  */
case class CommandParsingInput(steps: Seq[CommandStepParsingInput[_]])

object CommandParsingInput {

  /**
    * The input of a command whose first (and only) step runs with no dynamic variables.
    */
  def fromRaw(raw: String): CommandParsingInput =
    CommandParsingInput(Seq(CommandStepParsingInput(Map(Map.empty[String, String] -> raw))))
}
