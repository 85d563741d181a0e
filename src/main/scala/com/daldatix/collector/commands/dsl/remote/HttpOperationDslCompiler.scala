package com.daldatix.collector.commands.dsl.remote

import akka.http.scaladsl.model.{HttpMethod, HttpMethods, Uri}
import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.dsl.YamlParser
import com.daldatix.collector.commands.dsl.remote.HttpOperationDslCompiler._
import com.daldatix.collector.commands.remote.HttpOperation
import com.daldatix.utils.common.TryHelper._
import net.jcazevedo.moultingyaml._

import scala.reflect.runtime.universe.{TypeTag, typeTag}
import scala.util.{Failure, Success, Try}

/**
  * Compiler for dsl operations meant to execute http call.
  * The DSL supports the following keys: url, method, headers, body.
  */
class HttpOperationDslCompiler(yamlParser: YamlParser) extends RemoteOperationDslCompiler[String] {

  /**
   * Steps run in order and stop at the first failure, so a bad method is reported before any
   * header, url or body error.
   */
  override def compile(dsl: String): Try[HttpOperation] = {
    for {
      yaml <- yamlParser.parse(dsl)
      method <- parseMethod(yaml)
      headers <- parseHeaders(yaml)
      url <- parseUrl(yaml)
      body <- parseBody(yaml)
    } yield HttpOperation(url, method, headers, body)
  }

  override def outputType: TypeTag[String] = typeTag[String]

  private def parseMethod(yaml: YamlValue): Try[HttpMethod] = {
    yaml.asYamlObject.fields.get(YamlString(DSL_KEY_METHOD)) match {
      case Some(YamlString(rawMethod)) =>
        // The key is upper-cased first, so "post" and "POST" both resolve to the same method.
        HttpMethods
          .getForKey(rawMethod.toUpperCase())
          .map(Success(_))
          .getOrElse(Failure(GenericFailure(s"Unrecognized HTTP method: $rawMethod")))
          .flatMap { method =>
            // Akka also recognizes methods like DELETE, but only those in METHODS are accepted.
            if (METHODS.contains(method)) Success(method)
            else
              Failure(
                GenericFailure(
                  s"HTTP method $rawMethod not allowed. Accepted methods: " +
                    s"${METHODS.map(_.value)}"))
          }
      case None => Success(DEFAULT_METHOD)
      case Some(other) => Failure(GenericFailure(s"Method should be a string, but got: $other"))
    }
  }

  /**
    * Extracts the headers from the provided YAML
    */
  private def parseHeaders(yaml: YamlValue): Try[Map[String, String]] = {
    yaml.asYamlObject.fields.get(YamlString(DSL_KEY_HEADERS)) match {
      case Some(YamlObject(fields)) =>
        fields
          .map {
            case (YamlString(key), YamlString(value)) => Success(key -> value)
            // One non-string key or value fails the whole headers block, not just that entry.
            case (yamlKey, yamlValue) =>
              Failure(GenericFailure(s"Parsing Error: Unknown headers key/value type: $yamlKey -> $yamlValue"))
          }
          .flattenAttempts()
          .map { list =>
            // convert the list to a Map
            list.toMap
          }
      case Some(_) => Failure(GenericFailure("Parsing Error: headers should be key/value format"))
      case None => Success(Map()) // in case when no headers have been supplied
    }
  }

  /**
    * Extracts the formatted URL
    */
  private def parseUrl(yaml: YamlValue): Try[String] = {
    yaml.asYamlObject.fields.get(YamlString(DSL_KEY_URL)) match {
      case Some(YamlString(url)) => validateUrl(url)
      // A missing url skips validation entirely.
      case None => Success("") // no url supplied
      case Some(_) => Failure(GenericFailure(s"Parsing Error: url should be a string format"))
    }
  }

  /**
    * Extracts the text body for the message
    */
  private def parseBody(yaml: YamlValue): Try[Option[String]] = {
    yaml.asYamlObject.fields.get(YamlString(DSL_KEY_BODY)) match {
      case None =>
        Success(None)
      case Some(YamlString(body)) =>
        Success(Some(body))
      case _ => Failure(GenericFailure(s"Parsing Error: $DSL_KEY_BODY should be a string format"))
    }
  }

  /**
    * Validates the URL is in proper format
    *
    * @param url The provided url
    *
    * @return Provided URL in case of validation success. Will fail otherwise.
    */
  private def validateUrl(url: String): Try[String] = {
    // Use the Akka built in URI parsing to make sure the provided url supplies the requirements of URI
    // In case the URL starts with ":", only the part from the first "/" on is validated
    val parsed = if (url.startsWith(":")) {
      // We use "substring" and "indexOf" since url might contain ":" characters which should be ignored
      // For ":8080/api", only "/api" is parsed. With no "/", substring(-1) throws, and Try turns
      // that into the failure below.
      Try(Uri(url.substring(url.indexOf("/"))))
    } else {
      Try(Uri(url))
    }

    parsed match {
      // The caller gets the url exactly as written, not Akka's normalized form.
      case Success(_) => Success(url)
      case Failure(t) => Failure(GenericFailure("Failed to parse URL", Some(t)))
    }
  }
}

object HttpOperationDslCompiler {
  val OPERATION_NAME = "HTTP"

  private val DEFAULT_METHOD = HttpMethods.GET
  /**
   * DEFAULT_METHOD is in this set, so a DSL without a method always passes the allowed-method
   * check.
   */
  private val METHODS = Set(DEFAULT_METHOD, HttpMethods.POST, HttpMethods.PUT)

  private val DSL_KEY_URL = "url"
  private val DSL_KEY_METHOD = "method"
  private val DSL_KEY_HEADERS = "headers"
  private val DSL_KEY_BODY = "body"
}
