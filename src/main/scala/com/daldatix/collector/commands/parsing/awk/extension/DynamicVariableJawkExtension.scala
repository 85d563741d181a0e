package com.daldatix.collector.commands.parsing.awk.extension

import com.daldatix.collector.commands.parsing.awk.extension.AwkRunContext._
import org.jawk.ext.JawkExtension

import scala.collection.mutable

/**
  * `setDynamicVariable(name, value)` adds a value to a dynamic variable for the following steps.
  *
  * @param outputDynamicVariables filled while compiling with the names the script sets literally
  */
class DynamicVariableJawkExtension(outputDynamicVariables: mutable.Set[String]) extends JawkExtension {
  override def getExtensionName: String = "Daldatix dynamic variables"

  override def extensionKeywords: Array[String] = Array(DynamicVariableJawkExtension.KEYWORD)

  override def compiling(keyword: String, literalArgument: Option[String]): Unit =
    outputDynamicVariables ++= literalArgument

  override def invoke(keyword: String, arguments: Array[AnyRef]): AnyRef = {
    checkArguments(keyword, arguments, 2)
    val context = get
    val name = toText(arguments(0))
    context.dynamicVariables += name -> (context.dynamicVariables.getOrElse(name, Set.empty) + toText(arguments(1)))
    ""
  }
}

object DynamicVariableJawkExtension {
  val KEYWORD = "setDynamicVariable"
}
