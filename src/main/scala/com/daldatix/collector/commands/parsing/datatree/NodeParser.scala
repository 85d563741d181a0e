/*
 * Converts raw input to a tree node; the no-op variant returns its input unchanged.
 */
package com.daldatix.collector.commands.parsing.datatree

import scala.reflect.runtime.universe._
import scala.util.Try

trait NodeParser[Raw, Node] {
  def parse(rawNode: Raw): Try[Node]
}

class NoopNodeParser[A: TypeTag] extends NodeParser[A, A] {
  override def parse(rawNode: A): Try[A] = Try(rawNode)
}
