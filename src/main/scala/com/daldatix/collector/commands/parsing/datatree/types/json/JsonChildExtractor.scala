package com.daldatix.collector.commands.parsing.datatree.types.json

import com.daldatix.collector.commands.parsing.datatree.walk.ChildExtractor
import spray.json.{JsArray, JsObject, JsValue}

/**
  * Finds JSON nodes by a path of field names separated by dots, e.g. "system.interfaces". A field
  * applied to an array applies to each of its elements, and an array found at the end of the path
  * yields its elements. The empty path is the node itself.
  */
class JsonChildExtractor() extends ChildExtractor[Any] {

  override def extract(node: Any, childrenPath: String): Set[Any] = children(node, childrenPath).toSet

  /**
    * Like extract, but equal children found in different places are all kept.
    */
  def children(node: Any, path: String): Seq[Any] = {
    val fields = path.split('.').toSeq.filter(_.nonEmpty)
    fields.foldLeft(Seq(node))((nodes, field) => nodes.flatMap(elements).flatMap(child(_, field))).flatMap(elements)
  }

  private def elements(node: Any): Seq[Any] = node match {
    case JsArray(values) => values
    case other => Seq(other)
  }

  private def child(node: Any, field: String): Option[JsValue] = node match {
    case JsObject(fields) => fields.get(field)
    case _ => None
  }
}
