/*
 * Builds a JSON node parser from YAML: the YAML goes to the line-omitter compiler, and its result
 * is wrapped in a StringToJsonParser.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.types.json

import com.daldatix.collector.commands.dsl.parsing.datatree.{LineOmitterDslCompiler, NodeParserDslCompiler}
import com.daldatix.collector.commands.parsing.datatree.types.json.StringToJsonParser
import net.jcazevedo.moultingyaml.YamlValue

import scala.reflect.runtime.universe._
import scala.util.Try

class JsonNodeParserDslCompiler(lineOmitterCompiler: LineOmitterDslCompiler) extends NodeParserDslCompiler[String, Any] {
  override def compile(yaml: YamlValue): Try[StringToJsonParser] =
    // A failure from the line-omitter compiler passes through as is, and no parser is built.
    lineOmitterCompiler.compile(yaml).map(x => new StringToJsonParser(x))

  override def inputTypeTag: TypeTag[String] = typeTag[String]
}
