/*
 * Turns a YAML string of AWK code into an AwkTransformOperator: DSL variables are substituted into
 * the text first, and the result is then compiled with the already known row keys exposed as AWK
 * variables.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.transformer
import com.daldatix.collector.commands.parsing.awk.CollectorAwkCompiler
import com.daldatix.collector.commands.parsing.datatree.RowKey
import com.daldatix.collector.commands.parsing.datatree.transformer.AwkTransformOperator
import com.daldatix.collector.GenericFailure
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Try}

class AwkTransformOperatorCompiler(awkCompiler: CollectorAwkCompiler) extends DataTreeRowTransformOperatorCompiler {

	override def compile(commandName: String, yaml: YamlValue, vars: Map[String, String], precedingKeys: Set[RowKey]): Try[AwkTransformOperator] = yaml match {
		case YamlString(rawCode) =>
			for {
				codeWithDslVariables <- StringHelper.format(rawCode, vars)
				// Substitution has to run before compilation so the AWK compiler sees the final
				// code; a failed format ends the for-comprehension and compilation is skipped.
				runner <- awkCompiler.compile(commandName, codeWithDslVariables, precedingKeys.map(_.toAwkVariable))
			} yield {
				new AwkTransformOperator(runner)
			}
		case _ =>
			Failure(GenericFailure(s"AWK code isn't a string but: $yaml"))
	}

}
