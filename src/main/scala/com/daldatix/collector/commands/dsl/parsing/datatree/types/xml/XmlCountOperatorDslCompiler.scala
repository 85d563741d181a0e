package com.daldatix.collector.commands.dsl.parsing.datatree.types.xml

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.types.xml.XmlChildExtractor
import com.daldatix.collector.commands.parsing.datatree.types.xml.operators.XmlCountOperator
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}
import com.daldatix.utils.common.StringHelper._

import scala.util.{Failure, Try}

/**
 * The count operator takes a single YAML string, not a mapping. That string is the path, and it
 * must be non-empty. It goes through format with vars before the XmlCountOperator is built.
 */
class XmlCountOperatorDslCompiler(childExtractor: XmlChildExtractor) extends XmlWalkOperatorDslCompiler {
	override def compile(yaml: YamlValue, vars: Map[String, String]): Try[XmlCountOperator] = {
		yaml match {
			case y: YamlString if y.value.nonEmpty =>
				format(y.value, vars)
				    .map(path => new XmlCountOperator(childExtractor, path))
			// Unlike the name operator, the count operator fails on an empty string, because the
			// path is required here.
			case y: YamlString if y.value.isEmpty =>
				Failure(GenericFailure("The argument of the operator is empty"))
			// Any other YAML value, such as a mapping or a number, is rejected with its printed
			// form.
			case _ =>
				Failure(GenericFailure(s"The argument of the operator isn't a string: $yaml"))
		}
	}
}

object XmlCountOperatorDslCompiler {
	val KEYWORD = "_count"
}
