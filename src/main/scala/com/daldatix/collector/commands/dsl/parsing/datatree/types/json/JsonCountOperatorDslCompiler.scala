/*
 * Compiles the YAML argument of the _count walk operator into a JsonCountOperator that uses the
 * given child extractor. A non-empty string is first passed through format with the variables, and
 * any failure from format is returned unchanged.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.types.json

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.types.json.JsonChildExtractor
import com.daldatix.collector.commands.parsing.datatree.types.json.operators.JsonCountOperator
import com.daldatix.utils.common.StringHelper._
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Try}

class JsonCountOperatorDslCompiler(childExtractor: JsonChildExtractor) extends JsonWalkOperatorDslCompiler {
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[JsonCountOperator] = yaml match {
    case YamlString(path) if path.nonEmpty => format(path, vars).map(new JsonCountOperator(childExtractor, _))
    // The guards are tried in order, so only an empty string reaches here; the last case catches
    // any other node, such as a YAML number or list.
    case YamlString(path) if path.isEmpty => Failure(GenericFailure("The argument of the operator is empty"))
    case node => Failure(GenericFailure(s"The argument of the operator isn't a string: $node"))
  }
}

object JsonCountOperatorDslCompiler {
  val KEYWORD = "_count"
}
