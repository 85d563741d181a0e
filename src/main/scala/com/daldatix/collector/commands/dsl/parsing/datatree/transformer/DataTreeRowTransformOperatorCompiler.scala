/*
 * Declares how one row transform operator is built from a YAML value, given the command name, DSL
 * variables and the row keys defined earlier.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.transformer
import com.daldatix.collector.commands.parsing.datatree.RowKey
import com.daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformOperator
import net.jcazevedo.moultingyaml.YamlValue

import scala.util.Try

trait DataTreeRowTransformOperatorCompiler {

	def compile(commandName: String, yaml: YamlValue, vars: Map[String, String], precedingKeys: Set[RowKey]): Try[DataTreeRowTransformOperator]

}
