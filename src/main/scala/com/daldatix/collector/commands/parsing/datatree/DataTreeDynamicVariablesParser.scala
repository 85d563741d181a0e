/*
 * Turns a data tree node into dynamic variable values: with a definition, rows are parsed using
 * its walk and transformation maps and each DynamicVariableKey's values are collected per name,
 * otherwise the result is an empty map.
 */
package com.daldatix.collector.commands.parsing.datatree

import com.daldatix.collector.commands.dsl.parsing.datatree.core.DataTreeDynamicVariablesDefinition
import com.daldatix.collector.commands.parsing.datatree.walk.NodeContext

import scala.util.{Success, Try}

class DataTreeDynamicVariablesParser[Node](
    rowsParser: RowsParser[Node],
    definition: Option[DataTreeDynamicVariablesDefinition[Node]]) {

  /**
   * A failure from the rows parser passes through unchanged.
   */
  def parse(node: Node, time: Long, dynamicVariables: Map[String, String]): Try[Map[String, Set[String]]] = {
    definition match {
      case Some(d) =>
        rowsParser
          .parse(node, NodeContext(d.walkMap, Map.empty), d.transformationMap, dynamicVariables, time)
          .map(collectDynamicVariables)
      case None =>
        Success(Map.empty)
    }
  }

  def parsedVariablesKeys: Set[String] = {
    definition
      .map(_.allKeys.collect { case d: DynamicVariableKey => d.name })
      .getOrElse(Set.empty)
  }

  // Merges the dynamic variable values of all rows, grouped by variable name
  private def collectDynamicVariables(rows: RowSet): Map[String, Set[String]] = {
    val dynamicVarsMaps: Set[Map[String, String]] = rows.map(_.collect { case (k: DynamicVariableKey, v) => k.name -> v })
    // Pairs from all rows are flattened, grouped by name and deduplicated, e.g. rows {a->1} and
    // {a->2} give a -> Set(1, 2).
    dynamicVarsMaps.foldLeft(List.empty[(String, String)])((m, r) => r.toList ::: m).groupBy(_._1).mapValues(_.map(_._2).toSet)
  }
}
