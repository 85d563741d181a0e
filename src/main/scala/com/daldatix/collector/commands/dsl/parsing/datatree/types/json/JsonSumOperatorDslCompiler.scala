/*
 * Compiles the YAML argument of the _sum walk operator. A non-empty string is formatted with the
 * variables and used as the path of a JsonValueOperator, which is then wrapped in a
 * JsonSumOperator. Empty strings and non-string nodes give a GenericFailure.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.types.json

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.types.json.JsonChildExtractor
import com.daldatix.collector.commands.parsing.datatree.types.json.operators.{JsonSumOperator, JsonValueOperator, JsonWalkOperator}
import com.daldatix.utils.common.StringHelper._
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Try}

class JsonSumOperatorDslCompiler(childExtractor: JsonChildExtractor) extends JsonWalkOperatorDslCompiler {
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[JsonWalkOperator] = yaml match {
    // Unlike the _value compiler, which turns an empty path into None, this compiler rejects an
    // empty path.
    case YamlString(pathToList) if pathToList.nonEmpty => format(pathToList, vars)
      .map(actualPathToList => new JsonSumOperator(new JsonValueOperator(childExtractor, Some(actualPathToList))))
    case YamlString(pathToList) if pathToList.isEmpty => Failure(GenericFailure("The argument of the operator is empty"))
    case node => Failure(GenericFailure(s"The argument of the operator isn't a string: $node"))
  }
}

object JsonSumOperatorDslCompiler {
  val KEYWORD = "_sum"
}
