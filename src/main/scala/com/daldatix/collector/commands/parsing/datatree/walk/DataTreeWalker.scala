package com.daldatix.collector.commands.parsing.datatree.walk

import com.daldatix.collector.commands.parsing.datatree._

/**
  * A data-tree that allows running query-like operations on the nodes of the tree and producing rows of data.
  * @param childExtractor A class the walk the tree in a downward direction and whose job is to find descendants of the
  *                       current node.
  */
class DataTreeWalker[Node](childExtractor: ChildExtractor[Node]) {
  import DataTreeWalker._

  /**
   * Example: operators a -> {1,2} and b -> {x} give rows {a=1,b=x} and {a=2,b=x}, each then
   * combined with every child row.
   */
  def walk(node: Node, context: NodeContext[Node]): RowSet = {
    // First we apply the operators on the current node
    val setPerCurrentContextOperator: RowBlock = applyOperators(node, context.rowKeyToOperator)
    // We join all operator result sets into one
    val currentContextResult = setPerCurrentContextOperator.foldLeft(EMPTY_ROW_SET)(cartesianProductOfRowSets)

    // We call each child to collect their row sets (a set per child)
    val childContextsResults = walkChildren(node, context.childrenPathToContext)

    // Add the current context result to the set of children's result sets
    val allBlocks = childContextsResults + Set(currentContextResult)

    // We join all blocks into one big block where all row sets were joined
    val cartesianProduct = allBlocks.foldLeft(EMPTY_ROW_BLOCK)(cartesianProductOfRowBlocks)

    // We flatten all rows to produce a single set of rows and return it
    cartesianProduct.flatten
  }

  private def applyOperators(node: Node, rowKeyToOperator: Map[RowKey, DataTreeWalkOperator[Node]]): RowBlock = {
    rowKeyToOperator.map { case (key, op) =>
      // For each value we got from the operator create a simple Map that maps between the row key and that value
      // We return a row set per operator
      op.eval(node) map { x => Map(key -> x) }
    }.toSet
  }

  /**
   * Identical blocks from different paths collapse into one, so they are joined only once.
   */
  private def walkChildren(node: Node, childrenPathToContext: Map[String, NodeContext[Node]]): Set[RowBlock] = {
    childrenPathToContext.map { case (childrenPath, childContext) =>
      // We extract all nodes that match the current children query path
      val childrenOfPath = childExtractor.extract(node, childrenPath)

      // For each child, we recursively call the walk function to let it produce it's own RowSet
      // A path matching no children, or only children with no rows, yields an empty block and so
      // an empty walk result.
      childrenOfPath map (walk(_, childContext)) filter(_.nonEmpty)
    }.toSet
  }

  private def cartesianProductOfRowBlocks(blockA: RowBlock, blockB: RowBlock): RowBlock = {
    cartesianProduct(blockA, blockB, cartesianProductOfRowSets)
  }

  /**
   * On a shared key the value from setB wins.
   */
  private def cartesianProductOfRowSets(setA: RowSet, setB: RowSet): RowSet = {
    // We simply merge the two maps that represent each row
    cartesianProduct(setA, setB, (x: Row, y: Row) => x ++ y)
  }

  private def cartesianProduct[A](setA: Set[A], setB: Set[A], mergePairMethod: (A, A) => A): Set[A] = {
    for {
      a <- setA
      b <- setB
    } yield mergePairMethod(a, b)
  }
}

object DataTreeWalker {
  // A set of row sets
  private type RowBlock = Set[RowSet]

  private val EMPTY_ROW: Row = Map.empty
  /**
   * Holds one empty row so it is the identity of the row-set product; an empty set would turn
   * every product empty.
   */
  private val EMPTY_ROW_SET: RowSet = Set(EMPTY_ROW)
  private val EMPTY_ROW_BLOCK: RowBlock = Set(EMPTY_ROW_SET)
}
