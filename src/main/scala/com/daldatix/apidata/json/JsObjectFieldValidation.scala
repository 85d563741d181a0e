package com.daldatix.apidata.json

import spray.json.{JsValue, JsonReader, deserializationError}

/**
 * Reads the fields of a JSON object, failing with the name of a field that is missing.
 */
trait JsObjectFieldValidation {

  def requiredField[T: JsonReader](json: JsValue, name: String): T =
    json.asJsObject.fields.getOrElse(name, deserializationError(s"Missing field '$name' in $json")).convertTo[T]

  /**
   * An absent field and a JSON null both give None.
   */
  def optionalField[T: JsonReader](json: JsValue, name: String): Option[T] =
    json.asJsObject.fields.get(name).filterNot(_ == spray.json.JsNull).map(_.convertTo[T])
}
