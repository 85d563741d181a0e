/*
 * Wraps a W3C DOM node and exposes its name, first direct text child, attributes and parent as
 * Scala values, with a missing value given as None.
 */
package com.daldatix.collector.commands.parsing.datatree.types.xml

import org.w3c.dom.{Element, Node}

case class XmlW3cNode(node: Node) {
  def name = node.getNodeName

  // Content of the first direct text child
  def text = {
    val children = node.getChildNodes
    (for (i <- 0 until children.getLength if children.item(i).getNodeType == Node.TEXT_NODE) yield children.item(i)).collectFirst {
      case textNode => textNode.getTextContent
    }
  }

  def attribute(name: String): Option[String] = {
    node match {
      // Only elements carry attributes, so any other kind of node gives None.
      case element: Element if element.hasAttribute(name) => Option(element.getAttribute(name))
      case _ => None
    }
  }

  def parent: Option[XmlW3cNode] = {
    // The document node is filtered out, so the root element reports no parent.
    Option(node.getParentNode).filter(_.getNodeType != Node.DOCUMENT_NODE).map {
      XmlW3cNode(_)
    }
  }
}
