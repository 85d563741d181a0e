package com.daldatix.collector.commands.parsing.awk.extension

import com.daldatix.collector.commands.parsing.awk.DaldatixAwkVariableKey
import com.daldatix.collector.commands.parsing.awk.extension.AwkRunContext._
import com.daldatix.collector.commands.parsing.awk.extension.DaldatixVarsJawkExtension._
import org.jawk.ext.JawkExtension

/**
  * Reads the variables handed to the script: `tag("name")`, `double()`, `complex("name")`, `temp("name")`
  * and `dynamic("name")`. A variable without a value in the run reads as "".
  *
  * @param availableVariables the variables the script may read; naming another one fails the compilation
  */
class DaldatixVarsJawkExtension(availableVariables: Set[DaldatixAwkVariableKey]) extends JawkExtension {
  override def getExtensionName: String = "Daldatix variables"

  override def extensionKeywords: Array[String] = Array(KEYWORD_TAG, KEYWORD_DOUBLE, KEYWORD_COMPLEX, KEYWORD_TEMP, KEYWORD_DYNAMIC)

  override def compiling(keyword: String, literalArgument: Option[String]): Unit = {
    // Only calls whose variable is known at compile time are checked
    val isKnown = literalArgument.nonEmpty || keyword == KEYWORD_DOUBLE
    if (isKnown && !availableVariables.exists(_.isReadBy(keyword, literalArgument.toSeq)))
      throw new IllegalArgumentException(s"Unknown variable: $keyword(${literalArgument.map("\"" + _ + "\"").getOrElse("")})")
  }

  override def invoke(keyword: String, arguments: Array[AnyRef]): AnyRef =
    get.variable(keyword, arguments.toSeq.map(toText)).getOrElse("")
}

object DaldatixVarsJawkExtension {
  val KEYWORD_TAG = "tag"
  val KEYWORD_DOUBLE = "double"
  val KEYWORD_COMPLEX = "complex"
  val KEYWORD_TEMP = "temp"
  val KEYWORD_DYNAMIC = "dynamic"
}
