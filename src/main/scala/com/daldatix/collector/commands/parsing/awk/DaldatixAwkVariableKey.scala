package com.daldatix.collector.commands.parsing.awk

import com.daldatix.collector.commands.parsing.awk.extension.DaldatixVarsJawkExtension._

/**
  * A variable handed to an AWK script. The script reads it by calling the function named by `keyword`
  * with the identifiers as arguments, e.g. `tag("name")` or `double()`.
  */
trait DaldatixAwkVariableKey {
  def keyword: String

  protected val identifiers: Seq[String]

  def isReadBy(keyword: String, arguments: Seq[String]): Boolean = this.keyword == keyword && identifiers == arguments
}

final case class TagVariableKey(name: String) extends OneIdentifierVariableKey {
  override def keyword: String = KEYWORD_TAG
  override protected def identifier: String = name
}

/**
  * The value of a double metric; read with no argument.
  */
object DoubleValueVariableKey extends DaldatixAwkVariableKey {
  override def keyword: String = KEYWORD_DOUBLE
  override protected val identifiers: Seq[String] = Seq.empty
}

final case class ComplexValueVariableKey(name: String) extends OneIdentifierVariableKey {
  override def keyword: String = KEYWORD_COMPLEX
  override protected def identifier: String = name
}

final case class TemporaryVariableKey(name: String) extends OneIdentifierVariableKey {
  override def keyword: String = KEYWORD_TEMP
  override protected def identifier: String = name
}

final case class DynamicVariableKey(name: String) extends OneIdentifierVariableKey {
  override def keyword: String = KEYWORD_DYNAMIC
  override protected def identifier: String = name
}
