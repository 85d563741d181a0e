/*
 * Narrows the generic walk-operator compiler for Any nodes so that every JSON operator compiler
 * returns a JsonWalkOperator.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.types.json

import com.daldatix.collector.commands.dsl.parsing.datatree.DataTreeWalkOperatorDslCompiler
import com.daldatix.collector.commands.parsing.datatree.types.json.operators.JsonWalkOperator
import net.jcazevedo.moultingyaml._

import scala.util.Try

/**
  * Represents the YAML DSL of a JSON operator
  */
trait JsonWalkOperatorDslCompiler extends DataTreeWalkOperatorDslCompiler[Any] {
  /**
   * Because Try is covariant, the _count and _value compilers narrow this return type further to
   * their concrete operators.
   */
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[JsonWalkOperator]
}
