/*
 * Builds the compiler that turns a JSON parser's YAML definition into a DataTreeParserDslCompiler
 * over String input and Any nodes. Each call to create builds a new object graph. A keyword map of
 * walk operators feeds the node-context compiler. That compiler and an awk-based row
 * transformation compiler then feed the metric, dynamic-variable and interrogation compilers.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.types.json

import com.daldatix.collector.commands.dsl.YamlParser
import com.daldatix.collector.commands.dsl.parsing.awk.DaldatixAwkCompilerFactory
import com.daldatix.collector.commands.dsl.parsing.datatree._
import com.daldatix.collector.commands.dsl.parsing.datatree.core._
import com.daldatix.collector.commands.dsl.parsing.datatree.transformer.{AwkTransformOperatorCompiler, DataTreeRowTransformationMapDslCompiler}
import com.daldatix.collector.commands.parsing.datatree.RowsParser
import com.daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer
import com.daldatix.collector.commands.parsing.datatree.types.json.JsonChildExtractor
import com.daldatix.collector.commands.parsing.datatree.walk.DataTreeWalker

object JsonParserDslCompiler {
  val PARSER_NAME = "JSON"
}

class JsonParserDslCompilerFactory {
  def create(): DataTreeParserDslCompiler[String, Any] = {
    // One extractor is shared by the count, sum and value operators and by the row walker, so all of
    // them read JSON children the same way.
    val childExtractor = new JsonChildExtractor()
    // Maps each operator keyword to its compiler: the constant operator is generic over Any, while
    // _count, _sum and _value use JSON-specific compilers.
    val walkOperatorCompiler = new KeyValueWalkOperatorDslCompiler[Any](Map(
      ConstantWalkOperatorDslCompiler.KEYWORD -> new ConstantWalkOperatorDslCompiler[Any],
      JsonCountOperatorDslCompiler.KEYWORD -> new JsonCountOperatorDslCompiler(childExtractor),
      JsonSumOperatorDslCompiler.KEYWORD -> new JsonSumOperatorDslCompiler(childExtractor),
      JsonValueOperatorDslCompiler.KEYWORD -> new JsonValueOperatorDslCompiler(childExtractor)))

    val contextCompiler = new NodeContextDslCompiler(walkOperatorCompiler)
    val transformationCompiler = new DataTreeRowTransformationMapDslCompiler(new AwkTransformOperatorCompiler(DaldatixAwkCompilerFactory.create()))
    // A single dynamic-variables instance is passed to both the monitoring and the interrogation
    // compilers, so both compile dynamic variables the same way.
    val dynamicVariablesCompiler = new DataTreeDynamicVariablesDefinitionCompiler(contextCompiler, transformationCompiler)

    // The constructor arguments are positional, so their order must match
    // DataTreeParserDslCompiler's parameter list.
    new DataTreeParserDslCompiler[String, Any](
      new YamlParser,
      new DataTreeDslVariablesCompiler,
      new DataTreeMonitoringDslCompiler(
        new DataTreeMetricDefinitionCompiler(contextCompiler, transformationCompiler),
        dynamicVariablesCompiler),
      new DataTreeInterrogationDslCompiler(
        contextCompiler,
        transformationCompiler,
        dynamicVariablesCompiler),
      new JsonNodeParserDslCompiler(new LineOmitterDslCompiler),
      new RowsParser(
        walker = new DataTreeWalker[Any](childExtractor),
        transformer = new DataTreeRowTransformer))
  }
}
