/*
 * Wraps any YAML value, unchanged and unchecked, in a one-entry map under the key given at
 * construction; it never fails.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.collector.commands.parsing.datatree.RowKey
import net.jcazevedo.moultingyaml._

import scala.util.{Success, Try}

class SingleDataTreeRowKeyCompiler(key: RowKey) extends DataTreeRowKeyCompiler {
  override def compile(yaml: YamlValue): Try[Map[RowKey, YamlValue]] = Success(Map(key -> yaml))
}
