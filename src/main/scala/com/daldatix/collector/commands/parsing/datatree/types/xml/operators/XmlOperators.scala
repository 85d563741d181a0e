package com.daldatix.collector.commands.parsing.datatree.types.xml.operators

import com.daldatix.collector.commands.parsing.datatree.types.NumericSum
import com.daldatix.collector.commands.parsing.datatree.types.xml.{XmlChildExtractor, XmlW3cNode}
import com.daldatix.collector.commands.parsing.datatree.walk.DataTreeWalkOperator

/**
  * An operator on XML nodes. Paths are XPath expressions relative to the node; without a path the
  * operator reads the node itself.
  */
trait XmlWalkOperator extends DataTreeWalkOperator[XmlW3cNode] {
  protected def nodes(childExtractor: XmlChildExtractor, node: XmlW3cNode, path: Option[String]): Seq[XmlW3cNode] =
    path.map(childExtractor.extract(node, _).toSeq).getOrElse(Seq(node))
}

/**
  * The texts of the nodes; a node without a direct text gives none.
  */
class XmlTextOperator(childExtractor: XmlChildExtractor, path: Option[String]) extends XmlWalkOperator {
  override def eval(node: XmlW3cNode): Set[String] = texts(node).toSet

  /**
    * All the texts, equal ones included.
    */
  def texts(node: XmlW3cNode): Seq[String] = nodes(childExtractor, node, path).flatMap(_.text)
}

class XmlAttributeOperator(childExtractor: XmlChildExtractor, name: String, path: Option[String]) extends XmlWalkOperator {
  override def eval(node: XmlW3cNode): Set[String] = nodes(childExtractor, node, path).flatMap(_.attribute(name)).toSet
}

class XmlNameOperator(childExtractor: XmlChildExtractor, path: Option[String]) extends XmlWalkOperator {
  override def eval(node: XmlW3cNode): Set[String] = nodes(childExtractor, node, path).map(_.name).toSet
}

class XmlCountOperator(childExtractor: XmlChildExtractor, path: String) extends XmlWalkOperator {
  override def eval(node: XmlW3cNode): Set[String] = Set(childExtractor.extract(node, path).size.toString)
}

class XmlSumOperator(textOperator: XmlTextOperator) extends XmlWalkOperator {
  override def eval(node: XmlW3cNode): Set[String] = NumericSum(textOperator.texts(node))
}
