/*
 * Compiles the name operator from a single YAML string into an XmlNameOperator built on the given
 * child extractor. The string is an optional path: an empty string gives None. A non-empty string
 * is formatted with vars and wrapped in Some. A non-string argument fails.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.types.xml

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.types.xml.XmlChildExtractor
import com.daldatix.collector.commands.parsing.datatree.types.xml.operators.XmlNameOperator
import com.daldatix.utils.common.StringHelper._
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Success, Try}

class XmlNameOperatorDslCompiler(childExtractor: XmlChildExtractor) extends XmlWalkOperatorDslCompiler {
	override def compile(yaml: YamlValue, vars: Map[String, String]): Try[XmlNameOperator] = {
		yaml match {
			case YamlString(p) => compilePath(p, vars).map(xpath => new XmlNameOperator(childExtractor, xpath))
			case _ => Failure(GenericFailure(s"The operator argument isn't a string: $yaml"))
		}
	}

	private def compilePath(path: String, vars: Map[String, String]): Try[Option[String]] = {
		// An empty argument gives no path instead of failing, unlike the count operator. For
		// example, "" yields None, and "a/b" yields Some of its formatted form.
		if (path.isEmpty) {
			Success(None)
		} else {
			format(path, vars).map(formatted => Some(formatted))
		}
	}
}

object XmlNameOperatorDslCompiler {
	val KEYWORD = "_name"
}
