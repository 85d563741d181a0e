package com.daldatix.collector.commands.parsing.datatree.types.json.operators

import com.daldatix.collector.commands.parsing.datatree.types.NumericSum
import com.daldatix.collector.commands.parsing.datatree.types.json.JsonChildExtractor
import com.daldatix.collector.commands.parsing.datatree.walk.DataTreeWalkOperator
import spray.json.{JsBoolean, JsNull, JsNumber, JsString, JsValue}

/**
  * An operator on JSON nodes.
  */
trait JsonWalkOperator extends DataTreeWalkOperator[Any]

/**
  * The values of the nodes at the path (or of the node itself): strings as they are, numbers and
  * booleans as written, objects and arrays as compact JSON. Nulls give no value.
  */
class JsonValueOperator(childExtractor: JsonChildExtractor, path: Option[String]) extends JsonWalkOperator {
  override def eval(node: Any): Set[String] = values(node).toSet

  /**
    * All the values, equal ones included.
    */
  def values(node: Any): Seq[String] =
    path.map(childExtractor.children(node, _)).getOrElse(Seq(node)).collect {
      case JsString(s) => s
      case JsNumber(n) => n.toString
      case JsBoolean(b) => b.toString
      case value: JsValue if value != JsNull => value.compactPrint
    }
}

/**
  * The number of nodes at the path.
  */
class JsonCountOperator(childExtractor: JsonChildExtractor, path: String) extends JsonWalkOperator {
  override def eval(node: Any): Set[String] = Set(childExtractor.children(node, path).size.toString)
}

/**
  * The sum of the values; no value at all when one of them isn't a number.
  */
class JsonSumOperator(valueOperator: JsonValueOperator) extends JsonWalkOperator {
  override def eval(node: Any): Set[String] =
    NumericSum(valueOperator.values(node))
}
