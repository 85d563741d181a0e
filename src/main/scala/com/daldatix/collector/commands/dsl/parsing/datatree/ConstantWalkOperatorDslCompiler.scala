package com.daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.walk.DataTreeConstantWalkOperator
import com.daldatix.utils.common.StringHelper
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Try}

/**
  * This class is responsible for parsing the _constant operator syntax.
  * It accept a single string that should be parsed into an object.
  */
class ConstantWalkOperatorDslCompiler[A] extends DataTreeWalkOperatorDslCompiler[A] {
  override def compile(yaml: YamlValue, vars: Map[String, String]): Try[DataTreeConstantWalkOperator[A]] = {
    yaml match {
      // The emptiness check is on the raw text, before variable substitution, so a string that
      // formats to empty still passes.
      case YamlString(yamlString) if yamlString.nonEmpty =>
        // A substitution failure from format is returned as is; the operator is built only on
        // success.
        StringHelper.format(yamlString, vars).map(DataTreeConstantWalkOperator[A](_))

      case YamlString(_) => Failure(GenericFailure("The argument of the constant-operator is an empty string"))
      case _ => Failure(GenericFailure(s"The argument of the operator isn't a string: $yaml"))
    }
  }
}

object ConstantWalkOperatorDslCompiler {
  /**
    * This is the keyword used to identify the constant operator.
    */
  val KEYWORD = "_constant"
}
