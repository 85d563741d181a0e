package com.daldatix.collector.commands.parsing.datatree.walk

import com.daldatix.collector.commands.parsing.datatree.RowKey

case class NodeContext[A](
  rowKeyToOperator: Map[RowKey, DataTreeWalkOperator[A]],
  childrenPathToContext: Map[String, NodeContext[A]]
) {

  /**
    * Gets all row keys of this context and of all its child contexts.
    *
    * @return a set of all keys.
    */
  def allKeys: Set[RowKey] = {
    // Recurses through every descendant context; a key present in several contexts appears once,
    // since the result is a Set.
    this.rowKeyToOperator.keySet ++
      this.childrenPathToContext.values.flatMap(ctx => ctx.allKeys)
  }
}
