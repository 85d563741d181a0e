/*
 * Turns the YAML mapping of the attribute operator into an XmlAttributeOperator built on the given
 * child extractor. The name argument is required and must be a non-empty string. The path argument
 * may be left out or empty, and then it becomes None. Both strings go through format with vars.
 * Any failure, from a check or from format, is returned in place of the operator.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.types.xml

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.dsl.parsing.datatree.types.xml.XmlAttributeOperatorDslCompiler.{ARG_NAME, ARG_PATH}
import com.daldatix.collector.commands.parsing.datatree.types.xml.XmlChildExtractor
import com.daldatix.collector.commands.parsing.datatree.types.xml.operators.XmlAttributeOperator
import com.daldatix.collector.helpers.YamlHelper._
import com.daldatix.utils.common.StringHelper._
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Success, Try}

class XmlAttributeOperatorDslCompiler(childExtractor: XmlChildExtractor) extends XmlWalkOperatorDslCompiler {
	override def compile(yaml: YamlValue, vars: Map[String, String]): Try[XmlAttributeOperator] = {
		// The name is compiled before the path, so if both arguments are bad, only the name error
		// is reported.
		compileName(yaml, vars)
			.flatMap(name => compilePath(yaml, vars)
				.map(xpath => new XmlAttributeOperator(childExtractor, name, xpath)))
	}

	private def compileName(yaml: YamlValue, vars: Map[String, String]): Try[String] = {
		getYamlValue(yaml, ARG_NAME) match {
			// A non-empty name is passed through format with vars, and a formatting failure is
			// returned as it is.
			case Some(YamlString(n)) if n.nonEmpty => format(n, vars)
			case Some(YamlString(n)) if n.isEmpty =>
				Failure(GenericFailure(s"The '$ARG_NAME' argument is empty"))
			// Any non-string value, such as a number or a nested mapping, is rejected here, and
			// its printed form goes into the message.
			case Some(s) =>
				Failure(GenericFailure(s"The '$ARG_NAME' argument isn't a string but: $s"))
			case None =>
				Failure(GenericFailure(s"Can't find the '$ARG_NAME' argument"))
		}
	}

	private def compilePath(yaml: YamlValue, vars: Map[String, String]): Try[Option[String]] = {
		getYamlValue(yaml, ARG_PATH) match {
			case Some(YamlString(p)) if p.nonEmpty => format(p, vars).map(formatted => Some(formatted))
			// An empty path string is handled like a missing one: it gives None rather than a
			// failure.
			case Some(YamlString(p)) if p.isEmpty => Success(None)
			case Some(s) =>
				Failure(GenericFailure(s"The '$ARG_PATH' argument isn't a string but: $s"))
			case None =>
				// The path is the only argument which is optional
				Success(None)
		}
	}
}

object XmlAttributeOperatorDslCompiler {
	val KEYWORD = "_attribute"

	/**
	 * These keys are read inside the attribute operator's own mapping, so "_name" here is a
	 * different use from the name operator's keyword.
	 */
	private[xml] val ARG_NAME = "_name"
	private[xml] val ARG_PATH = "_path"
}
