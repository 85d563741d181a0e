/*
 * Declares how a named command's parser DSL text is compiled into a monitoring, interrogation or
 * backup parser over input type A, with failures reported through Try.
 */
package com.daldatix.collector.commands.dsl.parsing

import com.daldatix.collector.commands.parsing.{ BackupParser, InterrogationParser, MonitoringParser }
import scala.reflect.runtime.universe.TypeTag
import scala.util.Try

trait CollectorParserDslCompiler[A] {
  def compileMonitoringParser(commandName: String, dsl: String,
    precedingDynamicVariables: Set[String]): Try[MonitoringParser[A]]
  def compileInterrogationParser(commandName: String, dsl: String,
    precedingDynamicVariables: Set[String]): Try[InterrogationParser[A]]
  def compileBackupParser(commandName: String, dsl: String,
    precedingDynamicVariables: Set[String]): Try[BackupParser[A]]
  /**
   * Exposes A's type at runtime, since the type parameter itself is erased.
   */
  def inputType: TypeTag[A]
}
