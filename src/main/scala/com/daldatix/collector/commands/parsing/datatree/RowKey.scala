package com.daldatix.collector.commands.parsing.datatree

import com.daldatix.collector.commands.parsing.awk
import com.daldatix.collector.commands.parsing.awk.{DaldatixAwkVariableKey, TagVariableKey}

/**
 * Defines the `key` of the row, i.e. whether the value is a tag, a double or something more
 * complex.
 */
sealed trait RowKey {
  /**
   * Get the equivalent [[DaldatixAwkVariableKey]] for this [[RowKey]]
   */
  def toAwkVariable: DaldatixAwkVariableKey
}

/**
 * Defines a key for a value.
 */
sealed trait ValueKey extends RowKey

/**
 * Defines a key for a dimension/tag
 */
final case class TagKey(name: String) extends RowKey {
  override def toAwkVariable: DaldatixAwkVariableKey = TagVariableKey(name)
}

/**
 * Defines a key for the numeric value
 */
object DoubleValueKey extends ValueKey {
  /**
   * Carries no name, so every use maps to the same single awk key.
   */
  override def toAwkVariable: DaldatixAwkVariableKey = awk.DoubleValueVariableKey
}

/**
 * Defines a key for a complex value
 */
final case class ComplexValueKey(name: String) extends ValueKey {
  override def toAwkVariable: DaldatixAwkVariableKey = awk.ComplexValueVariableKey(name)
}

/**
 * Defines a key for a temporary value
 */
final case class TemporaryVariableKey(name: String) extends RowKey {
  /**
   * Qualified with awk because this file's TemporaryVariableKey shadows the awk class of the same
   * name. Unqualified, it would resolve to this class, which is not an DaldatixAwkVariableKey.
   */
  override def toAwkVariable: DaldatixAwkVariableKey = awk.TemporaryVariableKey(name)
}

/**
 * Defines a key for a dynamic value
 */
final case class DynamicVariableKey(name: String) extends RowKey {
  /**
   * Qualified with awk for the same reason: the local DynamicVariableKey shadows the awk one.
   */
  override def toAwkVariable: DaldatixAwkVariableKey = awk.DynamicVariableKey(name)
}
