/*
 * Lets an AWK script add complex metrics: `writeComplexMetric(tags, values)` turns the second
 * array into a JSON object of strings and the first into tags. It then adds the metric, stamped
 * with the run's time, to the AwkRunContext of the current thread.
 */
package com.daldatix.collector.commands.parsing.awk.extension

import com.daldatix.apidata.metrics.ComplexMetric
import com.daldatix.collector.commands.parsing.awk.extension.AwkRunContext._
import org.jawk.ext.JawkExtension
import spray.json.{JsObject, JsString}

/**
  * `writeComplexMetric(tags, values)` adds a complex metric whose value is the object of the array
  * `values`, every field a string.
  */
class ComplexMetricJawkExtension extends JawkExtension {
  override def getExtensionName: String = "Daldatix complex metrics"

  override def extensionKeywords: Array[String] = Array(ComplexMetricJawkExtension.KEYWORD)

  /**
   * Both positions are marked as arrays for any argument count; invoke still rejects every count
   * but two.
   */
  override def getAssocArrayParameterPositions(keyword: String, numArgs: Int): Array[Int] = Array(0, 1)

  override def invoke(keyword: String, arguments: Array[AnyRef]): AnyRef = {
    checkArguments(keyword, arguments, 2)
    // Each value passes through toText, so a number 3 in the array becomes the string "3", never a
    // JSON number.
    val value = JsObject(toMap(arguments(1)).map { case (name, v) => name -> JsString(v) })
    val context = get
    context.metrics += ComplexMetric(toMap(arguments(0)), value, context.time)
    ""
  }
}

object ComplexMetricJawkExtension {
  val KEYWORD = "writeComplexMetric"
}
