package com.daldatix.collector.helpers.ordering

import spray.json._

import scala.math.Ordering.Implicits._

/**
  * A total order of JSON values: null < booleans < numbers < strings < arrays < objects; values of one kind
  * compare by content (arrays element by element, objects by their fields sorted by name).
  */
object JsValueOrdering extends Ordering[JsValue] {
  private implicit val self: Ordering[JsValue] = this

  private def rank(value: JsValue): Int = value match {
    case JsNull => 0
    case _: JsBoolean => 1
    case _: JsNumber => 2
    case _: JsString => 3
    case _: JsArray => 4
    case _: JsObject => 5
  }

  override def compare(x: JsValue, y: JsValue): Int = (x, y) match {
    case (JsBoolean(a), JsBoolean(b)) => a.compare(b)
    case (JsNumber(a), JsNumber(b)) => a.compare(b)
    case (JsString(a), JsString(b)) => a.compare(b)
    case (JsArray(a), JsArray(b)) => Ordering[Seq[JsValue]].compare(a, b)
    case (JsObject(a), JsObject(b)) => Ordering[Seq[(String, JsValue)]].compare(a.toSeq.sortBy(_._1), b.toSeq.sortBy(_._1))
    case _ => rank(x).compare(rank(y))
  }
}
