package com.daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.walk.DataTreeWalkOperator
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Try}

/**
  * A compiler for DataTreeWalkOperator where the yaml contains a single key/value pair where the key identifies
  * the implementation to use and the value contain the specific yaml syntax for that operator.
  * @param keyToCompiler the mapping between operator name and the compiler implementation for it.
  * @tparam A the type of data in the tree to be handled.
  */
class KeyValueWalkOperatorDslCompiler[A](
                                          keyToCompiler: Map[String, DataTreeWalkOperatorDslCompiler[A]]
                                        ) extends DataTreeWalkOperatorDslCompiler[A] {
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[DataTreeWalkOperator[A]] = {
    yaml match {
      // The size guard makes head below the only entry, so the key picks the operator and the
      // value is its operator-specific yaml.
      case YamlObject(yamlMap) if yamlMap.size == 1 =>
        val (key, value) = yamlMap.head

        key match {
          case YamlString(text) =>
            keyToCompiler.get(text) match {
              // The nested value and the same vars are passed on unchanged, so each operator
              // interprets its own syntax.
              case Some(compiler) => compiler.compile(value, vars)
              case None => Failure(GenericFailure(s"Unknown operator: $text"))
            }

            // Keys that are not strings, such as numbers, are rejected before any lookup.
            case _ => Failure(GenericFailure(s"The following operator entry doesn't have a string key: $key -> $value"))
        }

      case YamlObject(yamlMap) => Failure(GenericFailure(s"More than one key/value found in the operator section: $yamlMap"))
      case _ => Failure(GenericFailure(s"Operator section isn't in a key/value format: $yaml"))
    }
  }
}
