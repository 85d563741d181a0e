package com.daldatix.collector.commands.parsing.datatree.types.json

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.{LineOmitter, NodeParser}
import spray.json.JsonParser

import scala.util.Try
import scala.util.control.NonFatal

/**
  * Parses JSON input (as String) into a spray-json JsValue.
  *
  * @param lineOmitter filter to omit specific lines before parsing it into JSON
  */
class StringToJsonParser(lineOmitter: LineOmitter) extends NodeParser[String, Any] {
  override def parse(rawJson: String): Try[Any] = {
    Try[Any] {
      JsonParser(lineOmitter.omit(rawJson))
    } recover {
      case NonFatal(e) => throw GenericFailure("Failed to parse JSON", Some(e))
    }
  }
}
