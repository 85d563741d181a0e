/*
 * Gives a variable key an identifier list of exactly one entry.
 */
package com.daldatix.collector.commands.parsing.awk

trait OneIdentifierVariableKey extends DaldatixAwkVariableKey {
  override protected val identifiers: Seq[String] = Seq(identifier)

  protected def identifier: String
}
