package com.daldatix.collector.commands.parsing.awk

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

import com.daldatix.apidata.metrics.Metric
import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.awk.extension.AwkRunContext
import org.jawk.backend.AwkScript

import scala.util.{Failure, Try}

/**
  * What one run of a script wrote through the extensions, and what it printed.
  */
case class CollectorAwkRunResult(tags: Map[String, String],
                                 metrics: Set[Metric],
                                 dynamicVariables: Map[String, Set[String]],
                                 raw: String)

/**
  * A compiled AWK script.
  *
  * @param outputDynamicVariables names of the dynamic variables the script sets
  */
class CollectorAwkRunner(script: AwkScript, val outputDynamicVariables: Set[String]) {

  /**
    * Runs the script on the input; the variables are what the script may read, the time stamps its metrics.
    */
  def run(input: String, variables: Map[DaldatixAwkVariableKey, String], time: Long): Try[CollectorAwkRunResult] = {
    val context = new AwkRunContext(variables, time)
    val output = new ByteArrayOutputStream()
    Try {
      AwkRunContext.within(context)(script.run(input, output))
      CollectorAwkRunResult(context.tags, context.metrics, context.dynamicVariables, new String(output.toByteArray, StandardCharsets.UTF_8))
    } recoverWith {
      case e: Throwable => Failure(GenericFailure("Failed to run AWK script", Some(e)))
    }
  }
}
