package com.daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.collector.commands.parsing.datatree.walk.DataTreeWalkOperator
import net.jcazevedo.moultingyaml._

import scala.util.Try

/**
  * Implementing class is responsible for compiling the concrete DSL for a particular DataTreeWalkOperator.
  * @tparam A the type of data in the tree to be manipulated.
  */
trait DataTreeWalkOperatorDslCompiler[A] {
  /**
    * Compiles the DataTreeWalkOperator defined by the yaml.
    * @param yaml the yaml that defined the operator.
    * @param vars variable replacements that can be used in case it's a string.
    * @return an instance that defined the DataTreeWalkOperator.
    */
  def compile(yaml: YamlValue, vars: Map[String, String]): Try[DataTreeWalkOperator[A]]
}
