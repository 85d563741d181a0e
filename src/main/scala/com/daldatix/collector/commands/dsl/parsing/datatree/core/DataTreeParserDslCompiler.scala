package com.daldatix.collector.commands.dsl.parsing.datatree.core

import com.daldatix.collector.commands.dsl.YamlParser
import com.daldatix.collector.commands.dsl.parsing.CollectorParserDslCompiler
import com.daldatix.collector.commands.dsl.parsing.datatree.{DataTreeDslVariablesCompiler, NodeParserDslCompiler}
import com.daldatix.collector.commands.parsing.datatree.{DataTreeDynamicVariablesParser, DataTreeInterrogationParser, DataTreeMonitoringParser, RowsParser}
import com.daldatix.collector.commands.parsing.{BackupParser, BackupParserResult}

import scala.reflect.runtime.{universe => ru}
import scala.util.{Success, Try}

/**
 * Compiles collector parsers written in the DataTree DSL.
 */
class DataTreeParserDslCompiler[Raw, Node](yamlParser: YamlParser,
                                           varsCompiler: DataTreeDslVariablesCompiler,
                                           monitoringCompiler: DataTreeMonitoringDslCompiler[Node],
                                           interrogationCompiler: DataTreeInterrogationDslCompiler[Node],
                                           nodeParserCompiler: NodeParserDslCompiler[Raw, Node],
                                           rowsParser: RowsParser[Node]) extends CollectorParserDslCompiler[Raw] {

  /**
   * Compiles a monitoring parser.
   *
   * @param commandName             the command name.
   * @param dsl                     the parser dsl.
   * @param precedingDynamicVariables the dynamic variables this parser was preceded with
   * @return a monitoring parser.
   */
  override def compileMonitoringParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[DataTreeMonitoringParser[Raw, Node]] =
    // Steps run in order over Try and stop at the first Failure, so a YAML error is returned
    // before any later compiler runs; later steps need the parsed yaml, and the last also needs
    // the compiled vars.
    for {
      yaml <- yamlParser.parse(dsl)
      vars <- varsCompiler.compile(yaml)
      nodeParser <- nodeParserCompiler.compile(yaml)
      // Only this step receives precedingDynamicVariables; the variables and node parser are
      // compiled from the yaml alone.
      compiledDsl <- monitoringCompiler.compile(commandName, yaml, vars, precedingDynamicVariables)
    } yield new DataTreeMonitoringParser[Raw, Node](
      nodeParser,
      rowsParser,
      compiledDsl.metricDefinitions,
      new DataTreeDynamicVariablesParser(rowsParser, compiledDsl.dynamicVariablesDefinition),
      compiledDsl.isNoMetricsAllowed)

  /**
   * Compiles an interrogation parser.
   *
   * @param commandName             the command name.
   * @param dsl                     the parser dsl.
   * @param precedingDynamicVariables the dynamic variables this parser was preceded with
   * @return an interrogation parser.
   */
  override def compileInterrogationParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[DataTreeInterrogationParser[Raw, Node]] =
    // Same chain as the monitoring parser: the first Failure ends it and becomes the result.
    for {
      yaml <- yamlParser.parse(dsl)
      vars <- varsCompiler.compile(yaml)
      nodeParser <- nodeParserCompiler.compile(yaml)
      compiledDsl <- interrogationCompiler.compile(commandName, yaml, vars, precedingDynamicVariables)
    } yield new DataTreeInterrogationParser(
      nodeParser,
      rowsParser,
      compiledDsl.interrogationDefinition,
      dynamicVariablesParser = new DataTreeDynamicVariablesParser(
        rowsParser,
        compiledDsl.dynamicVariablesDefinition))

  /**
   * Compiles a backup parser.
   *
   * @param commandName             the command name.
   * @param dsl                     the parser dsl.
   * @param precedingDynamicVariables the dynamic variables this parser was preceded with
   * @return a backup parser.
   */
  override def compileBackupParser(commandName: String, dsl: String, precedingDynamicVariables: Set[String]): Try[BackupParser[Raw]] = {
    // The dsl, command name and preceding variables are never read, so this always succeeds, even
    // for an empty or malformed dsl.
    Success(new BackupParser[Raw] {
      // The raw data is returned unchanged; time and dynamicVariables are ignored.
      override def parse(data: Raw, time: Long, dynamicVariables: Map[String, String]): Try[BackupParserResult[Raw]] = {
        Success(new BackupParserResult(data))
      }

      override def parsedVariablesKeys: Set[String] = Set.empty // not supporting parsed variables for backup configuration
    })
  }

  /**
   * @return the type of the input to the compiled parsers.
   */
  override def inputType: ru.TypeTag[Raw] = nodeParserCompiler.inputTypeTag
}
