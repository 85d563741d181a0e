package com.daldatix.collector.commands.parsing.awk.extension

import com.daldatix.apidata.metrics.DoubleMetric
import com.daldatix.collector.commands.parsing.awk.extension.AwkRunContext._
import org.jawk.ext.JawkExtension

import scala.util.Try

/**
  * `writeDoubleMetric(tags, value)` adds a double metric with the tags of the array `tags`.
  */
class DoubleMetricJawkExtension extends JawkExtension {
  override def getExtensionName: String = "Daldatix double metrics"

  override def extensionKeywords: Array[String] = Array(DoubleMetricJawkExtension.KEYWORD)

  override def getAssocArrayParameterPositions(keyword: String, numArgs: Int): Array[Int] = Array(0)

  override def invoke(keyword: String, arguments: Array[AnyRef]): AnyRef = {
    checkArguments(keyword, arguments, 2)
    // A value that isn't a number becomes NaN, which the collector drops as a non-real value
    val value = arguments(1) match {
      case number: Number => number.doubleValue
      case other => Try(toText(other).trim.toDouble).getOrElse(Double.NaN)
    }
    val context = get
    context.metrics += DoubleMetric(toMap(arguments(0)), value, context.time)
    ""
  }
}

object DoubleMetricJawkExtension {
  val KEYWORD = "writeDoubleMetric"
}
