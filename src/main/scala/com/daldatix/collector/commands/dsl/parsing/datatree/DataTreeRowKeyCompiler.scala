/*
 * Defines how a keyword's section becomes a map of row keys to operator YAML. The multiple-key
 * variant reads the section as a mapping and builds a row key from each string key through
 * toRowKey, keeping its value as the operator YAML.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree._
import com.daldatix.utils.common.TryHelper._
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Success, Try}

/**
 * Turns the section of a row-key keyword into row keys, each with its operator YAML.
 */
trait DataTreeRowKeyCompiler {
  def compile(yaml: YamlValue): Try[Map[RowKey, YamlValue]]
}

class MultipleDataTreeRowKeyCompiler(toRowKey: String => RowKey) extends DataTreeRowKeyCompiler {
  override def compile(yaml: YamlValue): Try[Map[RowKey, YamlValue]] = {
    yaml match {
      // Anything but a mapping, such as a list or a scalar, fails.
      case yamlObject: YamlObject =>
        val attempts = yamlObject.fields.map { case (yamlKey, operatorYaml) =>
          yamlKey match {
            case YamlString(key) => Success((toRowKey(key), operatorYaml))
            case _ => Failure(GenericFailure(s"The following operator entry doesn't have a string key: $yamlKey -> $operatorYaml"))
          }
        }

        attempts.flattenAttempts().map(_.toMap)

      case _ => Failure(GenericFailure(s"Operators not in in a key/value format"))
    }
  }
}
