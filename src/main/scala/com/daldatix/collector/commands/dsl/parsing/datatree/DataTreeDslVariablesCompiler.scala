/*
 * Reads the optional "_vars" section of a data-tree DSL yaml into a string-to-string map, the
 * shape the walk-operator compilers take as their vars argument. Every key and every value must be
 * a yaml string.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.dsl.parsing.datatree.DataTreeDslVariablesCompiler.KEYWORD_VARS
import com.daldatix.collector.helpers.YamlHelper._
import com.daldatix.utils.common.TryHelper._
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Success, Try}

/**
  * Parses the variable section in the data tree DSL.
  */
class DataTreeDslVariablesCompiler {
  def compile(yaml: YamlValue): Try[Map[String, String]] = {
    getYamlValue(yaml, KEYWORD_VARS) match {
      // A missing "_vars" section is not an error; it simply yields an empty map.
      case None => Success(Map.empty)
      case Some(vars: YamlObject) =>
        vars
          .fields
          .map {
            case (yamlKey, yamlValue) =>
              (yamlKey, yamlValue) match {
                // Example: _vars: {env: prod} gives Map("env" -> "prod").
                case (key: YamlString, value: YamlString) => Success((key.value, value.value))
                // Numbers, lists, nested objects or non-string keys are rejected here.
                case _ => Failure(GenericFailure(s"Unknown variable type: $yamlKey -> $yamlValue"))
              }
          }
          .flattenAttempts
          .map(_.toMap)

      // Covers a list or a plain scalar placed under "_vars".
      case Some(_) => Failure(GenericFailure("The variables section isn't in a key/value format"))
    }
  }
}

object DataTreeDslVariablesCompiler {
  /**
    * The keyword for the variable section.
    */
  private[datatree] val KEYWORD_VARS = "_vars"
}
