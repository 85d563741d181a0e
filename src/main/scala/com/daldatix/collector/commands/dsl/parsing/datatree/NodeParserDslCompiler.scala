/*
 * Declares compilers that turn a YAML definition into a NodeParser from Raw input to Node values;
 * compilation can fail.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.collector.commands.parsing.datatree.NodeParser
import net.jcazevedo.moultingyaml.YamlValue

import scala.reflect.runtime.universe.TypeTag
import scala.util.Try

trait NodeParserDslCompiler[Raw, Node] {
  /**
   * Runtime type evidence for the Raw input type.
   */
  def inputTypeTag: TypeTag[Raw]

  def compile(yaml: YamlValue): Try[NodeParser[Raw, Node]]
}
