package com.daldatix.collector.commands.parsing.datatree.walk

/** Operators perform logic on a node and return a set of possible results. */
trait DataTreeWalkOperator[A] {
  /**
   * An empty set makes the whole walk of this node return no rows.
   */
  def eval(node: A): Set[String]
}

/** A simple operator that always return the same set of values regardless of the node */
case class DataTreeConstantWalkOperator[A](values: Set[String]) extends DataTreeWalkOperator[A] {
  override def eval(node: A): Set[String] = values
}

/**
 * Duplicate values collapse into one.
 */
object DataTreeConstantWalkOperator {
  // Produces a set based on the value sequence provided
  def apply[A](values: String*): DataTreeConstantWalkOperator[A] = new DataTreeConstantWalkOperator[A](values.toSet)
}
