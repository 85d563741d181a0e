/*
 * Builds monitoring, interrogation and backup parsers over String input from DSL text. Monitoring
 * and interrogation parsers share compileAwk, which hands the script and the preceding dynamic
 * variable names to the injected CollectorAwkCompiler. A compile failure stays inside the returned
 * Try rather than being thrown. Backup parsers ignore the script entirely.
 */
package com.daldatix.collector.commands.dsl.parsing.awk

import com.daldatix.collector.commands.dsl.parsing.CollectorParserDslCompiler
import com.daldatix.collector.commands.parsing.awk._
import com.daldatix.collector.commands.parsing._

import scala.reflect.runtime.universe._
import scala.util.{Success, Try}

class AwkParserDslCompiler(awkCompiler: CollectorAwkCompiler) extends CollectorParserDslCompiler[String] {

  override def compileMonitoringParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[MonitoringParser[String]] = {
    compileAwk(commandName, dsl, precedingDynamicVariables).map(runner => new AwkMonitoringParser(runner))
  }

  override def compileInterrogationParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[InterrogationParser[String]] = {
    compileAwk(commandName, dsl, precedingDynamicVariables).map(runner => new AwkInterrogationParser(runner))
  }

  // Backups need no AWK script: the raw data is passed through as the result
  override def compileBackupParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[BackupParser[String]] = {
    Success(new BackupParser[String] {
      override def parse(data: String, time: Long, dynamicVariables: Map[String, String]): Try[BackupParserResult[String]] = Success(new BackupParserResult(data))

      // No variables are extracted, so the key set is empty.
      override def parsedVariablesKeys(): Set[String] = Set()
    })
  }

  override def inputType: TypeTag[String] = typeTag[String]

  private def compileAwk(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[CollectorAwkRunner] = {
    // Each name is wrapped as a DynamicVariableKey before compiling, and the Set has already
    // collapsed any duplicate names.
    awkCompiler.compile(commandName, dsl, precedingDynamicVariables.map(DynamicVariableKey))
  }
}

object AwkParserDslCompiler {
  val PARSER_NAME = "AWK"
}
