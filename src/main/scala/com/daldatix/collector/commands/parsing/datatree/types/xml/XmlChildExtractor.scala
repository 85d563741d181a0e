/*
 * Evaluates an XPath expression against a wrapped DOM node and returns each matched node as an
 * XmlW3cNode in a set, while the companion object reads the XPath cache size from configuration.
 */
package com.daldatix.collector.commands.parsing.datatree.types.xml

import com.daldatix.collector.commands.parsing.datatree.walk.ChildExtractor
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import javax.xml.xpath.{XPathConstants, XPathFactory}
import org.w3c.dom.NodeList

class XmlChildExtractor() extends ChildExtractor[XmlW3cNode] {

  override def extract(node: XmlW3cNode, childrenPath: String): Set[XmlW3cNode] = {
    val xpath = XPathFactory.newInstance.newXPath
    (xpath.evaluate(childrenPath, node.node, XPathConstants.NODESET) match {
      // The matches are copied out of the NodeList by index; any result that is not a NodeList
      // gives an empty set.
      case nodeList: NodeList => for (i <- 0 until nodeList.getLength) yield nodeList.item(i)
      case _                  => Seq()
    }).map {
      // Converting to a Set loses the document order of the matches.
      XmlW3cNode(_)
    }.toSet
  }
}

/**
  * Reads the XPath cache size from config on each call.
  */
object XmlChildExtractor {
  def getCacheSize(config: TypesafeConfiguration) = config.getInt("collector.parsers.xml.xpath-cache-size")
}
