/*
 * AWK-backed parsers for monitoring and interrogation steps. The shared parse turns the incoming
 * dynamic variables into runner keys and runs the script with the step time. Each subclass then
 * maps the run result to its parser result: metrics or tags, plus the dynamic variables the script
 * produced.
 */
package com.daldatix.collector.commands.parsing

import com.daldatix.collector.commands.parsing.awk.{CollectorAwkRunResult, CollectorAwkRunner, DaldatixAwkVariableKey, DynamicVariableKey}

import scala.util.Try

/**
  * Runs an AWK script on a step's output; the dynamic variables of the preceding step are readable
  * with `dynamic("name")`.
  */
abstract class AwkScriptParser[R <: CollectorParserResult](runner: CollectorAwkRunner) {
  def parse(data: String, time: Long, dynamicVariables: Map[String, String]): Try[R] = {
    // Each name is wrapped as a runner key, e.g. "if" -> "eth0" becomes DynamicVariableKey("if")
    // -> "eth0".
    val variables: Map[DaldatixAwkVariableKey, String] = dynamicVariables.map { case (name, value) => DynamicVariableKey(name) -> value }
    runner.run(data, variables, time).map(toResult)
  }

  def parsedVariablesKeys: Set[String] = runner.outputDynamicVariables

  protected def toResult(result: CollectorAwkRunResult): R
}

class AwkMonitoringParser(runner: CollectorAwkRunner) extends AwkScriptParser[MonitoringParserResult](runner) with MonitoringParser[String] {
  override protected def toResult(result: CollectorAwkRunResult): MonitoringParserResult =
    MonitoringParserResult(result.metrics, result.dynamicVariables)
}

class AwkInterrogationParser(runner: CollectorAwkRunner) extends AwkScriptParser[InterrogationParserResult](runner) with InterrogationParser[String] {
  override protected def toResult(result: CollectorAwkRunResult): InterrogationParserResult =
    InterrogationParserResult(result.tags, result.dynamicVariables)
}
