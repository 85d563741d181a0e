package com.daldatix.collector.commands.parsing.datatree.types.xml

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.{LineOmitter, NodeParser}

import scala.util.Try
import scala.util.control.NonFatal

/**
  * Parse XML input (as String) into XmlW3cNode
  *
  * @param lineOmitter filter to omit specific lines before parsing it into XML
  */
class StringToXmlParser(lineOmitter: LineOmitter ) extends NodeParser[String, XmlW3cNode] {
  override def parse(rawXml: String): Try[XmlW3cNode] = {
    Try {
      // Lines are omitted before the parser sees the text, so content the omitter drops can never
      // make parsing fail.
      val omitted = lineOmitter.omit(rawXml)
      val factory = DocumentBuilderFactory.newInstance()
      // Do not resolve external entities or load external DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(omitted)))
      XmlW3cNode(document.getDocumentElement)
    } recover {
      // Any non-fatal error, from the omitter or the parser, becomes a Failure holding
      // GenericFailure with the original cause.
      case NonFatal(e) => throw GenericFailure("Failed to parse XML", Some(e))
    }
  }
}
