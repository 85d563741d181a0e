/*
 * Builds the compiler that turns YAML parsing commands into a parser for XML node trees by wiring
 * XML-specific walk operators into the generic data tree compilers. The walk operator keywords map
 * to their compilers, and the resulting node context compiler is shared by the metric,
 * interrogation and dynamic variable compilers. Each call to create builds a new, independent set
 * of these objects.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.types.xml

import com.daldatix.collector.commands.dsl.YamlParser
import com.daldatix.collector.commands.dsl.parsing.awk.DaldatixAwkCompilerFactory
import com.daldatix.collector.commands.dsl.parsing.datatree._
import com.daldatix.collector.commands.dsl.parsing.datatree.core._
import com.daldatix.collector.commands.dsl.parsing.datatree.transformer.{AwkTransformOperatorCompiler, DataTreeRowTransformationMapDslCompiler}
import com.daldatix.collector.commands.parsing.datatree.RowsParser
import com.daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer
import com.daldatix.collector.commands.parsing.datatree.types.xml.XmlChildExtractor
import com.daldatix.collector.commands.parsing.datatree.walk.DataTreeWalker
import com.daldatix.collector.commands.parsing.datatree.types.xml.XmlW3cNode

/**
  * A compiler of XML DSL parsing commands.
  */
object XmlParserDslCompiler
{
	/**
	  * The type of parser supported by this instance.
	  */
	val PARSER_NAME = "XML"
}

/**
  * A compiler of XML DSL parsing commands.
  */
class XmlParserDslCompilerFactory
{
	/**
	  * Create the compiler.
	  */
	def create(): DataTreeParserDslCompiler[String, XmlW3cNode] =
	{
		// One extractor instance is passed to every XML operator compiler and to the row walker,
		// so operators and row walking find a node's children the same way.
		val childExtractor = new XmlChildExtractor()

		//map of walk operators supported under XML configurations.
		val walkOperatorCompiler = new KeyValueWalkOperatorDslCompiler[XmlW3cNode](Map(
			ConstantWalkOperatorDslCompiler.KEYWORD -> new ConstantWalkOperatorDslCompiler[XmlW3cNode](),
			XmlTextOperatorDslCompiler.KEYWORD -> new XmlTextOperatorDslCompiler(childExtractor),
			XmlAttributeOperatorDslCompiler.KEYWORD -> new XmlAttributeOperatorDslCompiler(childExtractor),
			XmlCountOperatorDslCompiler.KEYWORD -> new XmlCountOperatorDslCompiler(childExtractor),
			XmlNameOperatorDslCompiler.KEYWORD -> new XmlNameOperatorDslCompiler(childExtractor),
			XmlSumOperatorDslCompiler.KEYWORD -> new XmlSumOperatorDslCompiler(childExtractor)
		))

		// Turns a YAML walk operator into an operator by its keyword; a keyword missing from the
		// map above has no XML operator here.
		val contextCompiler = new NodeContextDslCompiler[XmlW3cNode](walkOperatorCompiler)
		// Row transformations are compiled as AWK operators, using one AWK compiler for all of
		// them.
		val transformationCompiler = new DataTreeRowTransformationMapDslCompiler(new AwkTransformOperatorCompiler(DaldatixAwkCompilerFactory.create()))
		// Built once and given to both the monitoring and interrogation compilers, so both use the
		// same dynamic variable rules.
		val dynamicVariablesCompiler = new DataTreeDynamicVariablesDefinitionCompiler[XmlW3cNode](
			contextCompiler, transformationCompiler)

		//create the compiler
		new DataTreeParserDslCompiler(
			new YamlParser(),
			new DataTreeDslVariablesCompiler(),
			new DataTreeMonitoringDslCompiler(
				new DataTreeMetricDefinitionCompiler[XmlW3cNode](
					contextCompiler,
					transformationCompiler
				),
				dynamicVariablesCompiler
			),
			new DataTreeInterrogationDslCompiler(
				contextCompiler,
				transformationCompiler,
				dynamicVariablesCompiler
			),
			new XmlNodeParserDslCompiler(new LineOmitterDslCompiler()),
			new RowsParser[XmlW3cNode](
				new DataTreeWalker(childExtractor),
				new DataTreeRowTransformer()
			))
	}
}
