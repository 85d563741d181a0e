/*
 * Builds an XML node parser from YAML in the same way: the line-omitter compiler's result is
 * wrapped in a StringToXmlParser.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.types.xml

import com.daldatix.collector.commands.dsl.parsing.datatree.{LineOmitterDslCompiler, NodeParserDslCompiler}
import com.daldatix.collector.commands.parsing.datatree.types.xml.{StringToXmlParser, XmlW3cNode}
import net.jcazevedo.moultingyaml.YamlValue

import scala.reflect.runtime.universe._
import scala.util.Try

class XmlNodeParserDslCompiler(lineOmitterCompiler: LineOmitterDslCompiler) extends NodeParserDslCompiler[String, XmlW3cNode] {
  override def compile(yaml: YamlValue): Try[StringToXmlParser] =
    lineOmitterCompiler.compile(yaml).map(x => new StringToXmlParser(x))

  /**
   * The runtime tag reports String, the first type argument given to NodeParserDslCompiler.
   */
  override def inputTypeTag: TypeTag[String] = typeTag[String]
}
