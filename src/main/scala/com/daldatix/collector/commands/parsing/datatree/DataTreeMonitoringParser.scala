/*
 * Turns one raw input into monitoring metrics plus dynamic variables. The raw value is first
 * parsed into a root node. Each metric definition then drives a rows parser over that tree, and
 * the resulting rows become double metrics, one complex metric per row, or complex metrics grouped
 * into arrays. Tags come from each row's tag keys. The metrics are combined with the variables
 * from the dynamic variables parser, and the result is a failure when nothing was found unless
 * empty results are allowed.
 */
package com.daldatix.collector.commands.parsing.datatree

import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, Metric}
import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.dsl.parsing.datatree.core.DataTreeMetricDefinition
import com.daldatix.collector.commands.dsl.parsing.datatree.core.DataTreeMetricDefinition._
import com.daldatix.collector.commands.parsing.{MonitoringParser, MonitoringParserResult}
import com.daldatix.collector.helpers.ordering.JsValueOrdering
import com.daldatix.utils.common.TryHelper._
import spray.json.{JsArray, JsObject, JsString}

import scala.util.{Failure, Success, Try}

/**
  * Aggregated parser compromised of parsers for all sub components
  *
  * @param metricDefinitions        Definitions to determine how to parse the tree into metrics
  * @param dynamicVariablesParser   Parser for dynamic variables
  * @param isNoMetricsAllowed       States if a result without metrics nor dynamic variables is accepted
  * @tparam Raw             Raw data node type
  * @tparam Node            Data node type
  */
class DataTreeMonitoringParser[Raw, Node](nodeParser: NodeParser[Raw, Node],
                                          rowsParser: RowsParser[Node],
                                          metricDefinitions: Set[DataTreeMetricDefinition[Node]],
                                          dynamicVariablesParser: DataTreeDynamicVariablesParser[Node],
                                          isNoMetricsAllowed: Boolean) extends MonitoringParser[Raw] {
  override def parse(rawNode: Raw,
                     time: Long,
                     dynamicVariables: Map[String, String]): Try[MonitoringParserResult] =
    for {
      // A failure to build the root node short-circuits the comprehension, so no definitions are
      // evaluated.
      rootNode <- nodeParser.parse(rawNode)
      result <- parseTree(rootNode, time, dynamicVariables)
    } yield result

  override def parsedVariablesKeys: Set[String] = dynamicVariablesParser.parsedVariablesKeys

  private def parseTree(rootNode: Node,
                        time: Long,
                        dynamicVariables: Map[String, String]): Try[MonitoringParserResult] = {
    // Each definition is evaluated on its own, yielding one Try per definition; the rows parser
    // receives the caller's dynamic variables and time.
    val metricsAttempts = metricDefinitions.map { definition =>
      for {
        rows <- rowsParser.parse(rootNode, definition.rootContext, definition.transformationMap, dynamicVariables, time)
        metrics <- toMetrics(rootNode, definition, rows, time)
      } yield metrics
    }
    // Drop unsuccessful metric parsings
    val metrics = metricsAttempts.filter(_.isSuccess).flattenAttempts

    // With no metrics, no parsed variables and isNoMetricsAllowed false, the result is a failure;
    // any one of the three conditions being met is enough for success.
    def toParserResult(metrics: Set[Metric], vars: Map[String, Set[String]]): Try[MonitoringParserResult] = {
      if (metrics.nonEmpty || isNoMetricsAllowed || vars.nonEmpty)
        Success(MonitoringParserResult(metrics, vars))
      else
        Failure(GenericFailure(s"No metrics nor dynamic variables were parsed from the tree: $rootNode"))
    }

    for {
      metrics <- metrics
      // Dynamic variables are parsed from the same root node, and only once the metric Try has
      // succeeded.
      dynamics <- dynamicVariablesParser.parse(rootNode, time, dynamicVariables)
      // Each definition produced its own set, so the sets are flattened into one before the
      // emptiness check.
      result <- toParserResult(metrics.flatten, dynamics)
    } yield result
  }

  private def toMetrics(rootNode: Node,
                        definition: DataTreeMetricDefinition[Node],
                        rows: RowSet,
                        time: Long): Try[Set[Metric]] =
    // The definition's value kind picks the conversion: DoubleDefinition gives numeric metrics,
    // while a ComplexDefinition gives per-row or array-grouped JSON metrics depending on isArray.
    definition.valueDefinition match {
      case DoubleDefinition => toDoubleMetrics(rows, time)
      case complex: ComplexDefinition =>
        if (!complex.isArray) toNonArrayComplexMetrics(rows, time)
        else toArrayComplexMetrics(rows, time)
    }

  private def toDoubleMetrics(rows: RowSet, time: Long): Try[Set[Metric]] = {
    def toMetric(row: Row): Try[Metric] = {
      val tags = toTags(row)

      row.get(DoubleValueKey) match {
        case None =>
          Failure(GenericFailure(s"Couldn't find double value in row: $row"))
        case Some(value) =>
          // A NumberFormatException is rethrown as a GenericFailure that names the value and the
          // row; Try.recover turns that throw back into a Failure.
          Try(DoubleMetric(tags, value.toDouble, time)) recover {
            case _: NumberFormatException => throw GenericFailure(s"Couldn't parse value ('$value') to double in row: $row")
          }
      }
    }

    rows.map(toMetric).flattenAttempts
  }

  private def toNonArrayComplexMetrics(rows: RowSet, time: Long): Try[Set[Metric]] = {
    def toMetric(row: Row): Try[ComplexMetric] = {
      val tags = toTags(row)
      for {
        value <- extractComplexValue(row)
      } yield ComplexMetric(tags, value, time)
    }

    rows.map(toMetric).flattenAttempts.map(_.toSet[Metric])
  }

  private def toArrayComplexMetrics(rows: RowSet, time: Long): Try[Set[Metric]] = {
    // Rows with identical tag maps merge into one metric, so two rows tagged host=a give one
    // metric holding an array of two objects.
    val metricAttempts = rows.groupBy(toTags).map {
      case (tags, arrayRows) =>
        for {
          values <- arrayRows.map { row => extractComplexValue(row) }.flattenAttempts
        } yield ComplexMetric(tags, JsArray(values.toVector.sorted(JsValueOrdering)), time)
    }

    metricAttempts.flattenAttempts.map(_.toSet[Metric])
  }

  private def extractComplexValue(row: Row): Try[JsObject] = {
    // Only entries keyed by ComplexValueKey are kept, each value wrapped as a JSON string under
    // the key's name.
    val complexValue = row collect { case (key: ComplexValueKey, value) => (key.name, JsString(value)) }

    if (complexValue.isEmpty)
      Failure(GenericFailure(s"Couldn't find any complex value in row: $row"))
    else
      Success(JsObject(complexValue))
  }

  /**
   * Only entries keyed by TagKey become tags, with the key's name as the tag name.
   */
  private def toTags(row: Row): Map[String, String] = row collect { case (key: TagKey, value) => (key.name, value) }
}
