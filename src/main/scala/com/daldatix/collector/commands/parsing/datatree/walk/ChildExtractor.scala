package com.daldatix.collector.commands.parsing.datatree.walk

/**
  * A trait for an class that is able to get a node and find it's direct children that match a given query.
  * An implementation of this trait needs to be created for each tree structure that we want to run data tree queries on
  * @tparam A The class of the data tree tree
  */
trait ChildExtractor[A] {
  /**
   * Return an empty set when nothing matches; that empties the parent's walk result.
   */
  def extract(node: A, childrenPath: String): Set[A]
}
