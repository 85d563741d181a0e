package com.daldatix.collector.commands.dsl.parsing.datatree.types.xml

import com.daldatix.collector.commands.dsl.parsing.datatree.DataTreeWalkOperatorDslCompiler
import com.daldatix.collector.commands.parsing.datatree.types.xml.operators.XmlWalkOperator
import com.daldatix.collector.commands.parsing.datatree.types.xml.XmlW3cNode
import net.jcazevedo.moultingyaml.YamlValue

import scala.util.Try

/**
  * A generic Xml DSL compiler for walk operators.
  */
trait XmlWalkOperatorDslCompiler extends DataTreeWalkOperatorDslCompiler[XmlW3cNode]
{
	/**
	  * Creates an operator from the value matching the operator key in the YAML.
	  *
	  * @param yaml YAML representation of the value matching the operator key.
	  * @return The operator instance or an error if the YAML is invalid.
	  */
	override def compile(yaml: YamlValue, vars: Map[String, String]): Try[XmlWalkOperator]
}
