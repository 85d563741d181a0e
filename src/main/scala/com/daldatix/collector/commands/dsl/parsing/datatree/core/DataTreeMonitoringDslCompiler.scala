/*
 * Compiles a YAML monitoring command into a set of metric definitions plus an optional
 * dynamic-variables definition. DataTreeMonitoringDslCompiler takes the nodes from either the
 * metrics or the optional-metrics section and hands each node to DataTreeMetricDefinitionCompiler.
 * It also runs the dynamic-variables compiler on the whole YAML, and the first Failure in that Try
 * chain ends compilation. Each metric node is compiled in a fixed order: its node context, then a
 * transformation map that may reference preceding dynamic variables and the context's own keys,
 * then validation, then a value definition choosing between a double value and a complex value.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.core

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.dsl.parsing.datatree.NodeContextDslCompiler
import com.daldatix.collector.commands.dsl.parsing.datatree.core.DataTreeMetricDefinition.ValueDefinition
import com.daldatix.collector.commands.dsl.parsing.datatree.core.DataTreeMetricDefinitionCompiler.{KEYWORD_VALUE_TYPE, KEYWORD_VALUE_TYPE_COMPLEX_ARRAY}
import com.daldatix.collector.commands.dsl.parsing.datatree.transformer.DataTreeRowTransformationMapDslCompiler
import com.daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.collector.commands.parsing.datatree.walk.NodeContext
import com.daldatix.collector.commands.parsing.datatree.{ComplexValueKey, DoubleValueKey, DynamicVariableKey, RowKey, TagKey}
import com.daldatix.collector.helpers.YamlHelper.getYamlValue
import com.daldatix.utils.common.TryHelper.TraversableOfAttemptsHelper
import net.jcazevedo.moultingyaml.{YamlArray, YamlObject, YamlString, YamlValue}

import scala.util.{Failure, Success, Try}

class DataTreeMonitoringDslCompiler[Node](metricDefinitionCompiler: DataTreeMetricDefinitionCompiler[Node],
                                          dynamicVariablesCompiler: DataTreeDynamicVariablesDefinitionCompiler[Node]) {

  import DataTreeMonitoringDslCompiler._

  def compile(commandName: String,
              yaml: YamlValue,
              vars: Map[String, String],
              precedingDynamicVariables: Set[String]): Try[CompiledDataTreeMonitoringDsl[Node]] = {
    // Sections are extracted before any node is compiled, so a malformed or doubled section fails
    // early; the dynamic-variables compiler reads the whole YAML rather than the extracted nodes.
    for {
      nodes <- extractYamlNodes(yaml)
      metricDefinitions <- compileDefinitions(commandName, nodes.metricsSet, vars, precedingDynamicVariables)
      dynamicVariablesDefinition <- dynamicVariablesCompiler.compile(commandName, yaml, vars, precedingDynamicVariables)
      result <- compile(metricDefinitions, dynamicVariablesDefinition, nodes.isOptional)
    } yield result
  }

  /**
   * If neither section is present, both sets are empty and the first match case wins, giving no
   * nodes with isOptional = true.
   */
  private def extractYamlNodes(yaml: YamlValue): Try[MetricsYaml] = {
    def validateNotEmpty(metricsKeyword: String, nodes: Set[YamlValue]): Try[Set[YamlValue]] = {
      if (nodes.isEmpty) Failure(GenericFailure(s"No nodes were found under '$metricsKeyword' section"))
      else Success(nodes)
    }

    def extractMetricsSection(metricsKeyword: String): Try[Set[YamlValue]] = {
      getYamlValue(yaml, metricsKeyword) match {
        case None =>
          Success(Set.empty[YamlValue])
        // Elements are turned into a Set, so identical nodes in the array collapse into one
        // definition.
        case Some(YamlArray(elements)) =>
          validateNotEmpty(metricsKeyword, elements.toSet)
        // Only the field values are kept as nodes; the field names are discarded.
        case Some(YamlObject(fields)) =>
          validateNotEmpty(metricsKeyword, fields.values.toSet)
        case Some(other) =>
          Failure(GenericFailure(s"'$metricsKeyword' section is not in key/value format nor in array format: ${other.prettyPrint}"))
      }
    }

    val metricsYaml: Try[Set[YamlValue]] = extractMetricsSection(KEYWORD_METRICS)
    val optionalMetricsYaml: Try[Set[YamlValue]] = extractMetricsSection(KEYWORD_OPTIONAL_METRICS)
    // Exactly one of the two sections may be present; an absent section yields an empty set
    Seq(metricsYaml, optionalMetricsYaml).flattenAttempts match {
      case Success(Seq(metrics, optionalMetrics)) if metrics.isEmpty => Success(MetricsYaml(optionalMetrics, isOptional = true))
      case Success(Seq(metrics, optionalMetrics)) if optionalMetrics.isEmpty => Success(MetricsYaml(metrics, isOptional = false))
      case Success(Seq(_, _)) => Failure(GenericFailure(s"Parser must have only one of '$KEYWORD_METRICS' or '$KEYWORD_OPTIONAL_METRICS' sections"))
      // An extraction failure from either section is returned unchanged.
      case Failure(exception) => Failure(exception)
    }
  }

  private def compileDefinitions(commandName: String,
                                 nodes: Set[YamlValue],
                                 vars: Map[String, String],
                                 precedingDynamicVariables: Set[String]): Try[Set[DataTreeMetricDefinition[Node]]] = {
    // Each node is compiled independently with the same vars and preceding dynamic variables, and
    // the attempts are combined by flattenAttempts.
    val definitionAttempts = nodes.map(node => metricDefinitionCompiler.compile(commandName, node, vars, precedingDynamicVariables))
    definitionAttempts.flattenAttempts
  }

  private def compile(metricDefinitions: Set[DataTreeMetricDefinition[Node]],
                      dynamicVariablesDefinition: Option[DataTreeDynamicVariablesDefinition[Node]],
                      isNoMetricsAllowed: Boolean): Try[CompiledDataTreeMonitoringDsl[Node]] = {

    // Empty metricDefinitions only happens when neither section had nodes, so such a command must
    // at least define dynamic variables.
    if (metricDefinitions.isEmpty && dynamicVariablesDefinition.isEmpty) {
      Failure(GenericFailure("No metrics nor dynamic variables were defined"))
    } else
      Success(CompiledDataTreeMonitoringDsl(metricDefinitions, dynamicVariablesDefinition, isNoMetricsAllowed))
  }
}

object DataTreeMonitoringDslCompiler {
  private case class MetricsYaml(metricsSet: Set[YamlValue], isOptional: Boolean)
  private[core] val KEYWORD_METRICS = "_metrics"
  private[core] val KEYWORD_OPTIONAL_METRICS = "_optional_metrics"
}

/**
 * The primary constructor is package-private, so only code in core can supply a different
 * validator; other callers use the secondary constructor.
 */
class DataTreeMetricDefinitionCompiler[Node] private[core](contextCompiler: NodeContextDslCompiler[Node],
                                                           transformationCompiler: DataTreeRowTransformationMapDslCompiler,
                                                           definitionValidator: DataTreeDefinitionValidator) {

  /**
   * DoubleValueKey is an object, so its singleton class is cast to a RowKey subclass to sit in the
   * same sets as classOf[ComplexValueKey]; TagKey is allowed in addition.
   */
  def this(contextCompiler: NodeContextDslCompiler[Node], transformationCompiler: DataTreeRowTransformationMapDslCompiler) = {
    this(
      contextCompiler,
      transformationCompiler,
      new DataTreeDefinitionValidator(
        subContextAllowed = true,
        mustHaveKeys = Set(DoubleValueKey.getClass.asSubclass(classOf[RowKey]), classOf[ComplexValueKey]),
        conflictingKeyTypes = Set(DoubleValueKey.getClass.asSubclass(classOf[RowKey]), classOf[ComplexValueKey]),
        additionalValidKeys = Set(classOf[TagKey])
      )
    )
  }

  def compile(commandName: String,
              yaml: YamlValue,
              vars: Map[String, String],
              precedingDynamicVariables: Set[String]): Try[DataTreeMetricDefinition[Node]] = {
    for {
      context <- contextCompiler.compile(yaml, vars)
      // Keys the transformation map may refer to are the preceding dynamic variables, wrapped as
      // DynamicVariableKey, plus every key of the just-compiled context.
      transformationMap <- transformationCompiler.compile(commandName, yaml, vars, precedingDynamicVariables.map(DynamicVariableKey) ++ context.allKeys)
      _ <- definitionValidator.validate(context, transformationMap)
      valueDefinition <- compileValueDefinition(context, transformationMap, yaml)
    } yield DataTreeMetricDefinition[Node](context, transformationMap, valueDefinition)
  }

  /**
   * A double key anywhere takes priority over _value. For example, with _value: complex-array and
   * both a double and a complex key present, isComplexArray is true and the guard passes, but the
   * result is DoubleDefinition.
   */
  private def compileValueDefinition(context: NodeContext[Node], transformationMap: RowTransformationMap, yaml: YamlValue) = {
    val hasDoubleKey = hasKey(context, _ == DoubleValueKey) || transformationMap.contains(DoubleValueKey)
    val hasComplexKey = hasKey(context, _.isInstanceOf[ComplexValueKey]) || transformationMap.keys.exists(_.isInstanceOf[ComplexValueKey])

    // Only the exact string complex-array is accepted; any other string or non-string value fails,
    // and an absent field means a non-array value.
    val isComplexArrayAttempt = getYamlValue(yaml, KEYWORD_VALUE_TYPE) match {
      case Some(YamlString(KEYWORD_VALUE_TYPE_COMPLEX_ARRAY)) =>
        Success(true)
      case None =>
        Success(false)
      case Some(other) =>
        Failure(GenericFailure(s"Not a valid value for field '$KEYWORD_VALUE_TYPE': $other"))
    }
    isComplexArrayAttempt.flatMap {
      // This check runs even when a double key exists, so complex-array without any complex key
      // fails regardless.
      case true if !hasComplexKey => Failure(GenericFailure(s"Value type defined as complex-array but no complex value sections were found"))
      case isComplexArray =>
        Success {
          if (hasDoubleKey) DataTreeMetricDefinition.DoubleDefinition
          else DataTreeMetricDefinition.ComplexDefinition(isArray = isComplexArray)
        }
    }
  }

  // Searches the context and all its child contexts recursively
  private def hasKey(context: NodeContext[_], p: RowKey => Boolean): Boolean = {
    // Being a def, the children are searched only when this context has no match; inside the fold,
    // || stops further recursion once a match is found, though the remaining children are still
    // iterated.
    def hasKeysInChildContexts: Boolean =
      context.childrenPathToContext.values.foldLeft(false)((acc, context) => acc || hasKey(context, p))

    val hasKeysInThisContext = context.rowKeyToOperator.keySet.exists(p)
    hasKeysInThisContext || hasKeysInChildContexts
  }
}

/**
 * Field name and the single accepted value that mark a metric's value as a complex array.
 */
object DataTreeMetricDefinitionCompiler {
  private[core] val KEYWORD_VALUE_TYPE = "_value"
  private[core] val KEYWORD_VALUE_TYPE_COMPLEX_ARRAY = "complex-array"
}

/**
 * isNoMetricsAllowed is true when the nodes came from the optional-metrics section or when no
 * metrics section was present at all.
 */
case class CompiledDataTreeMonitoringDsl[Node](metricDefinitions: Set[DataTreeMetricDefinition[Node]],
                                               dynamicVariablesDefinition: Option[DataTreeDynamicVariablesDefinition[Node]],
                                               isNoMetricsAllowed: Boolean)

case class DataTreeMetricDefinition[Node](rootContext: NodeContext[Node],
                                          transformationMap: RowTransformationMap,
                                          valueDefinition: ValueDefinition)

object DataTreeMetricDefinition {

  /**
   * Sealed, so a match over the value kind covers exactly ComplexDefinition and DoubleDefinition.
   */
  sealed trait ValueDefinition

  /**
   * isArray is true only when _value was set to complex-array and a complex key was found.
   */
  final case class ComplexDefinition(isArray: Boolean) extends ValueDefinition

  object DoubleDefinition extends ValueDefinition

}
