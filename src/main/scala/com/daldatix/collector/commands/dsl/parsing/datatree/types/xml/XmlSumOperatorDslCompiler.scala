package com.daldatix.collector.commands.dsl.parsing.datatree.types.xml

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.types.xml.XmlChildExtractor
import com.daldatix.collector.commands.parsing.datatree.types.xml.operators.{XmlSumOperator, XmlTextOperator, XmlWalkOperator}
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml.{YamlString, YamlValue}

import scala.util.{Failure, Try}

class XmlSumOperatorDslCompiler(childExtractor: XmlChildExtractor) extends XmlWalkOperatorDslCompiler
{
	/**
	  * Creates an operator from the value matching the operator key in the YAML.
	  *
	  * @param yaml YAML representation of the value matching the operator key.
	  * @return The operator instance or an error if the YAML is invalid.
	  */
	override def compile(yaml: YamlValue, vars: Map[String, String]): Try[XmlWalkOperator] =
	{
		yaml match
		{
			//The argument of the sum operator is an XPath expression which points to a node.
			//In XML, a node has a numeric value if it contains only a text sub-node.
			//So we simply create a "_text" operator based on this XPath, and provide this
			//operator as an argument to the XML sum operator.
			case YamlString(path) =>
			{
				// An empty path fails here, whereas "_text" accepts an empty path as None. A sum
				// therefore always carries a path.
				if (path.nonEmpty)
				{
					// Variables are substituted into the path first. A formatting failure is
					// returned as is, and no operator is built.
					StringHelper.format(path)(vars).map(formatted => {
						new XmlSumOperator(new XmlTextOperator(childExtractor, Some(formatted)))})
				}
				else Failure(GenericFailure("The argument of the operator is empty"))
			}
			// Lists, maps and numbers are rejected; only a YAML string is accepted.
			case other => Failure(GenericFailure(s"The argument of the operator isn't a string: $other"))
		}
	}
}

object XmlSumOperatorDslCompiler
{
	val KEYWORD = "_sum"
}
