/*
 * Reads lists of HTTP and HTTPS ports from a JSON file under one of two root directories. The file
 * is read and parsed inside a Try, so a missing or malformed file moves on to the next choice. The
 * JSON format leaves out empty lists when writing and treats missing keys as empty when reading.
 */
package com.daldatix.collector

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import com.daldatix.apidata.json.JsObjectFieldValidation
import spray.json.{DefaultJsonProtocol, JsArray, JsObject, JsValue, RootJsonFormat, enrichAny, enrichString}

object CollectionProperties extends SprayJsonSupport with DefaultJsonProtocol with JsObjectFieldValidation {

  private val COLLECTION_PROPS_KB_PATH = "src/collection_props.json"

  // Tries the base path first, then the override path, and finally falls back to empty properties
  def build(basePath: String, overridePath: String) = {
    // A base file that exists but fails to parse also counts as failure, so the override file is
    // used in its place.
    load(s"$basePath/$COLLECTION_PROPS_KB_PATH").getOrElse {
      load(s"$overridePath/$COLLECTION_PROPS_KB_PATH").getOrElse(CollectionProperties())
    }
  }

  private def readContent(content: String) = content.parseJson.convertTo[CollectionProperties](collectionPropertiesFormat)

  private def load(path: String) = {
    scala.util.Try {
      val source = scala.io.Source.fromFile(path)
      // Closing in finally frees the file handle even when mkString throws.
      try source.mkString finally source.close()
    }.map(readContent)
  }

  private implicit val collectionPropertiesFormat = new RootJsonFormat[CollectionProperties] {
    val HTTP_PORTS_KEY = "httpPorts"
    val HTTPS_PORTS_KEY = "httpsPorts"

    // For example, httpPorts Seq(80) with no HTTPS ports writes {"httpPorts":[80]}, and read turns
    // the absent key back into an empty list.
    override def write(obj: CollectionProperties): JsValue = JsObject(
      Map(HTTP_PORTS_KEY -> obj.httpPorts,
        HTTPS_PORTS_KEY -> obj.httpsPorts)
        .filter { case (_, v) => v.nonEmpty }.mapValues(_.toJson)
    )

    // A non-object or non-integer value throws here, and load's Try catches it.
    override def read(json: JsValue): CollectionProperties = CollectionProperties(
      json.asJsObject.fields.getOrElse(HTTP_PORTS_KEY, JsArray()).convertTo[Seq[Int]],
      json.asJsObject.fields.getOrElse(HTTPS_PORTS_KEY, JsArray()).convertTo[Seq[Int]]
    )

  }
}

case class CollectionProperties(httpPorts: Seq[Int] = Seq(),
                                httpsPorts: Seq[Int] = Seq())
