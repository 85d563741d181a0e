/*
 * Lets an AWK script set tags of its run's result: `setTag(name, value)` stores both arguments as
 * AWK text in the current thread's AwkRunContext.
 */
package com.daldatix.collector.commands.parsing.awk.extension

import com.daldatix.collector.commands.parsing.awk.extension.AwkRunContext._
import org.jawk.ext.JawkExtension

/**
  * `setTag(name, value)` sets a tag of the run's result.
  */
class TagJawkExtension extends JawkExtension {
  override def getExtensionName: String = "Daldatix tags"

  override def extensionKeywords: Array[String] = Array(TagJawkExtension.KEYWORD)

  override def invoke(keyword: String, arguments: Array[AnyRef]): AnyRef = {
    checkArguments(keyword, arguments, 2)
    val context = get
    // A later call with the same name replaces the earlier value.
    context.tags += toText(arguments(0)) -> toText(arguments(1))
    ""
  }
}

object TagJawkExtension {
  val KEYWORD = "setTag"
}
