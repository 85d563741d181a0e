/*
 * Compiles the YAML argument of the _value walk operator into a JsonValueOperator with an optional
 * path. Any string is accepted, and any other YAML node gives a GenericFailure.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.types.json

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.types.json.JsonChildExtractor
import com.daldatix.collector.commands.parsing.datatree.types.json.operators.JsonValueOperator
import com.daldatix.utils.common.StringHelper._
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Success, Try}

class JsonValueOperatorDslCompiler(childExtractor: JsonChildExtractor) extends JsonWalkOperatorDslCompiler {
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[JsonValueOperator] = {
    yaml match {
      case YamlString(path) => compilePath(path, vars).map(new JsonValueOperator(childExtractor, _))
      case node => Failure(GenericFailure(s"The operator argument isn't a string: $node"))
    }
  }

  /**
   * An empty path skips format and gives Success(None), so "" never fails. A non-empty path
   * becomes Some of the formatted result, and a Failure from format passes through unchanged.
   */
  private def compilePath(path: String, vars: Map[String, String]): Try[Option[String]] = {
    if (path.isEmpty) {
      Success(None)
    } else {
      format(path, vars).map(Some.apply)
    }
  }
}

object JsonValueOperatorDslCompiler {
  val KEYWORD = "_value"
}
