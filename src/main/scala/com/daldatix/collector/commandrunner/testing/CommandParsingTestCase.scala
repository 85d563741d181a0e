package com.daldatix.collector.commandrunner.testing

import com.daldatix.collector.commandrunner.CommandParsingInput
import com.daldatix.collector.commands.execution.CommandExecutionResult

/**
  * A single case of a CommandParsingTest: the result expected from parsing the input.
  *
  * @param name           the name of the case, unique within its test.
  * @param timezoneId     the time zone the parsing runs in (an id of java.time.ZoneId).
  * @param input          the input to the command parsing.
  * @param expectedResult the result the parsing has to yield.
  */
case class CommandParsingTestCase(name: String,
                                  timezoneId: String,
                                  input: CommandParsingInput,
                                  expectedResult: CommandExecutionResult)
