/*
 * Compiles the optional "_transform" section of a command's YAML into a map from row key to
 * transform operator. The section is first parsed into a raw operator tree, which must be flat and
 * non-empty. Each entry is then compiled by the injected operator compiler.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.transformer
import com.daldatix.collector.commands.dsl.parsing.datatree.{DataTreeRawOperatorsDslCompiler, RawOperatorsNode}
import com.daldatix.collector.commands.dsl.parsing.datatree.transformer.DataTreeRowTransformationMapDslCompiler._
import com.daldatix.collector.commands.parsing.datatree.RowKey
import com.daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.collector.GenericFailure
import com.daldatix.collector.helpers.YamlHelper
import com.daldatix.utils.common.TryHelper._
import net.jcazevedo.moultingyaml.YamlValue

import scala.util.{Failure, Success, Try}

class DataTreeRowTransformationMapDslCompiler(operatorCompiler: DataTreeRowTransformOperatorCompiler, rawOperatorsCompiler: DataTreeRawOperatorsDslCompiler) {

	def this(operatorCompiler: DataTreeRowTransformOperatorCompiler) = this(operatorCompiler, DataTreeRawOperatorsDslCompiler())

	def compile(commandName: String, yaml: YamlValue, vars: Map[String, String], precedingKeys: Set[RowKey]): Try[RowTransformationMap] = {
		YamlHelper.getYamlValue(yaml, TRANSFORM_KEYWORD) match {
			case Some(section) =>
				for {
					rawOperators <- rawOperatorsCompiler.compile(section, vars)
					parsedOperators <- toTransformationMap(commandName, rawOperators, vars, precedingKeys)
				} yield {
					parsedOperators
				}
			// An absent section yields an empty map rather than a failure; only a section that is
			// present but empty is rejected below.
			case None => Success(Map())
		}
	}

	private def toTransformationMap(commandName: String, rawOperators: RawOperatorsNode, vars: Map[String, String], precedingKeys: Set[RowKey]): Try[RowTransformationMap] = {
		if (rawOperators.nested.nonEmpty) {
			Failure(GenericFailure(s"'$TRANSFORM_KEYWORD' section cannot contain groups"))
		} else if (rawOperators.current.isEmpty) {
			Failure(GenericFailure(s"'$TRANSFORM_KEYWORD' section cannot be empty (delete it if it isn't needed)"))
		} else {
			val operatorsAttempts = rawOperators.current.map {
				case (key, yaml) =>
					// Every operator is compiled against the same preceding keys, so a transform
					// cannot refer to a key introduced by a sibling in this section.
					operatorCompiler.compile(commandName, yaml, vars, precedingKeys).map(key -> _)
			}

			// flattenAttempts combines the per-entry attempts into one Try before the map from key
			// to operator is built.
			for {flatOperators <- operatorsAttempts.flattenAttempts} yield flatOperators.toMap
		}
	}

}

object DataTreeRowTransformationMapDslCompiler {
	/**
	 * Visible throughout the datatree package, so other DSL code there can use the same section
	 * name.
	 */
	private[datatree] val TRANSFORM_KEYWORD = "_transform"
}
