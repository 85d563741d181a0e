/*
 * Turns a raw input into tags and dynamic variables. The raw value is first converted to a node.
 * When a definition is present, the node is walked into rows, and the one row that carries tag
 * entries supplies the tags. The node is also scanned separately for dynamic variables. The first
 * Failure stops the chain, and a result with neither tags nor variables also fails.
 */
package com.daldatix.collector.commands.parsing.datatree

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.dsl.parsing.datatree.core.DataTreeInterrogationDefinition
import com.daldatix.collector.commands.parsing.datatree.walk.NodeContext
import com.daldatix.collector.commands.parsing.{InterrogationParser, InterrogationParserResult}

import scala.util.{Failure, Success, Try}

class DataTreeInterrogationParser[Raw, Node](nodeParser: NodeParser[Raw, Node],
                                             rowsParser: RowsParser[Node],
                                             definition: Option[DataTreeInterrogationDefinition[Node]],
                                             dynamicVariablesParser: DataTreeDynamicVariablesParser[Node]) extends InterrogationParser[Raw] {
  override def parse(rawNode: Raw,
            time: Long,
            dynamicVariables: Map[String, String]): Try[InterrogationParserResult] =
    for {
      node ← nodeParser.parse(rawNode)
      result ← parseTree(node, time, dynamicVariables)
    } yield result

  override def parsedVariablesKeys: Set[String] = dynamicVariablesParser.parsedVariablesKeys

  private def parseTree(rootNode: Node,
                        time: Long,
                        dynamicVariables: Map[String, String]): Try[InterrogationParserResult] = {
    def toInterrogationResult(tags: Map[String, String], vars: Map[String, Set[String]]): Try[InterrogationParserResult] = {
      // Fails only when both are empty, so variables without tags still succeed.
      if (tags.isEmpty && vars.isEmpty) Failure(GenericFailure(s"No tags nor dynamic variables were parsed from the tree: $rootNode"))
      else Success(InterrogationParserResult(tags, vars))
    }

    val tagsTr = definition match {
      case Some(d) ⇒
        for {
          rows ← rowsParser.parse(rootNode, NodeContext(d.walkMap, Map()), d.transformationMap, dynamicVariables, time)
          tags ← collectTags(rows, rootNode)
        } yield tags
      // Without a definition no rows are parsed, so only dynamic variables can make the result
      // non-empty.
      case None ⇒ Success(Map.empty[String, String])
    }
    for {
      tags ← tagsTr
      vars ← dynamicVariablesParser.parse(rootNode, time, dynamicVariables)
      result ← toInterrogationResult(tags, vars)
    } yield result
  }

  private def collectTags(rows: RowSet, rootNode: Node): Try[Map[String, String]] = {
    // Keeps only the TagKey entries of each row and drops rows that have none. Because the result
    // is a Set, identical tag maps from several rows merge: two rows both {TagKey(a)→1} yield one
    // map and pass the check below.
    val tagsSets: Set[Map[String, String]] = rows.map {
      _.collect {
        case (TagKey(n), v) ⇒ n → v
      }
    }.filter(_.nonEmpty)

    if (tagsSets.size > 1) Failure(GenericFailure(s"More than one row containing tags. Rows: $rows, tree: $rootNode"))
    else if (tagsSets.isEmpty) Failure(GenericFailure(s"No rows containing tags were found. Rows: $rows, tree: $rootNode"))
    else Success(tagsSets.headOption.getOrElse(Map.empty))
  }
}
