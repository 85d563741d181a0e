package com.daldatix.collector.commands.parsing.awk.extension

import java.util.Locale

import com.daldatix.apidata.metrics.Metric
import com.daldatix.collector.commands.parsing.awk.DaldatixAwkVariableKey
import org.sentrysoftware.jawk.jrt.{AssocArray, JRT}

import scala.collection.JavaConverters._

/**
  * The state of one script run: the variables it may read and what its extension calls wrote.
  * Extensions are shared by every script and run, so they reach the state of their run through
  * the thread that interprets it.
  */
class AwkRunContext(variables: Map[DaldatixAwkVariableKey, String], val time: Long) {
  var tags: Map[String, String] = Map.empty
  var metrics: Set[Metric] = Set.empty
  var dynamicVariables: Map[String, Set[String]] = Map.empty

  def variable(keyword: String, arguments: Seq[String]): Option[String] =
    variables.collectFirst { case (key, value) if key.isReadBy(keyword, arguments) => value }
}

object AwkRunContext {
  private val current = new ThreadLocal[AwkRunContext]

  def within[T](context: AwkRunContext)(run: => T): T = {
    current.set(context)
    try run finally current.remove()
  }

  def get: AwkRunContext =
    Option(current.get).getOrElse(throw new IllegalStateException("An AWK extension was called outside of a script run"))

  /**
    * The argument as AWK prints it, e.g. 3.0 as "3".
    */
  def toText(argument: AnyRef): String = JRT.toAwkString(argument, "%.6g", Locale.US)

  def toMap(argument: AnyRef): Map[String, String] = argument match {
    case array: AssocArray => array.keySet.asScala.map(key => toText(key) -> toText(array.get(key))).toMap
    case other => throw new IllegalArgumentException(s"Not an array: $other")
  }

  def checkArguments(keyword: String, arguments: Array[AnyRef], count: Int): Unit =
    if (arguments.length != count) throw new IllegalArgumentException(s"$keyword takes $count arguments, got ${arguments.length}")
}
