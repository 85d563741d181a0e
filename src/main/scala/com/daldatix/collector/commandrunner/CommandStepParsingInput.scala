package com.daldatix.collector.commandrunner

/**
  * Provides the input required for parsing a single command.
  *
  * @param dynamicVariablesToData A map between a set of dynamic variables and the parsing data for them.
  * @tparam A The type of the parsing data.
  */
case class CommandStepParsingInput[A](
  dynamicVariablesToData: Map[Map[String, String], A]
)
