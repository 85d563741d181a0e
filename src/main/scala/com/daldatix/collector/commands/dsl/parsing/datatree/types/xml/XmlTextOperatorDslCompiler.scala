package com.daldatix.collector.commands.dsl.parsing.datatree.types.xml

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.types.xml.XmlChildExtractor
import com.daldatix.collector.commands.parsing.datatree.types.xml.operators.XmlTextOperator
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Success, Try}

/**
 * The sum compiler builds its XmlTextOperator directly and does not go through this class. Its
 * empty-path rule is therefore separate from the one here.
 */
class XmlTextOperatorDslCompiler(childExtractor: XmlChildExtractor) extends XmlWalkOperatorDslCompiler
{
	/**
	  * Creates an operator from the value matching the operator key in the YAML.
	  *
	  * @param yaml YAML representation of the value matching the operator key.
	  * @return The operator instance or an error if the YAML is invalid.
	  */
	override def compile(yaml: YamlValue, vars: Map[String, String]): Try[XmlTextOperator] =
	{
		yaml match
		{
			// A formatting failure propagates, and no operator is created.
			case YamlString(path) => compilePath(path, vars).map(xpath => new XmlTextOperator(childExtractor, xpath))
			case other => Failure(GenericFailure(s"The operator argument isn't a string: $other"))
		}
	}

	/**
	  * Compiles and formats a potential path.
	  *
	  * @param path The path string. Can be empty.
	  * @return The formatted path, None if the path is empty, or an error if formatting failed.
	  */
	private def compilePath(path: String, vars: Map[String, String]): Try[Option[String]] =
	{
		// An empty path is never formatted and never consults vars; it becomes None rather than
		// Some("").
		if (path.isEmpty) Success(None)
		else StringHelper.format(path)(vars).map(formatted => Some(formatted))
	}
}

object XmlTextOperatorDslCompiler
{
	val KEYWORD = "_text"
}
