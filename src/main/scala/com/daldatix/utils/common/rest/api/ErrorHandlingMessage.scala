/*
 * Turns failures and notices into Akka HTTP responses whose JSON body has the shape {"type": ...,
 * "message": ...}. handleException maps thrown exceptions to status codes and passes them to
 * sendError, which wraps the text in an error-typed message, pretty-prints it and completes the
 * route. sendInfo does the same with the info type. Non-fatal exceptions that no earlier case
 * matches are logged together with the request before a 500 reply.
 */
package com.daldatix.utils.common.rest.api

import akka.http.scaladsl.model.{ContentType, HttpEntity, MediaTypes, StatusCode}
import akka.http.scaladsl.server.Route
import spray.json.{JsObject, JsString}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.ExceptionHandler
import akka.http.scaladsl.server.StandardRoute
import com.daldatix.utils.common.dao.DaoExceptions._
import scalikejdbc.InvalidColumnNameException
import com.typesafe.scalalogging.StrictLogging
import scala.util.control.NonFatal

/**
 * Standard error message. Unhandled exception get mapped into this structure
 */
case class ErrorHandlingMessage(`type`: String, message: String) {

  def typeName: String = `type`
  def toJson = JsObject("type" -> JsString(typeName), "message" -> JsString(message))
}

object ErrorHandlingMessage extends StrictLogging {

  final val Info = "info"
  final val Warning = "warn"
  final val Error = "error"
  final val Close = "close"

  def info(message: String) = new ErrorHandlingMessage(Info, message)
  def warning(message: String) = new ErrorHandlingMessage(Warning, message)
  def error(message: String) = new ErrorHandlingMessage(Error, message)
  /**
   * The message is prefixed with the simple class name, so IllegalStateException("boom") gives
   * "IllegalStateException: boom". A null message appears as "null".
   */
  def error(t: Throwable): ErrorHandlingMessage = error(s"${t.getClass.getSimpleName}: ${t.getMessage}")
  val close = new ErrorHandlingMessage(Close, "operation complete")

  /**
   * standard handling of exceptions.
   *
   * Maps DAO exceptions and common exceptions into http errors
   */
  def handleException(): PartialFunction[Throwable, Route] = ExceptionHandler {
    // Bad-request replies carry only getMessage, with no class-name prefix.
    case x @ (_ : IllegalArgumentException | _ : IllegalStateException | _ : InvalidColumnNameException) => sendError(StatusCodes.BadRequest, x.getMessage)
    case x: EntityAlreadyExistsException => sendError(StatusCodes.Conflict, x.getMessage)
    // The Throwable overload is used here, so not-found messages include the class name.
    case x @ (_ : NoSuchElementException | _ : EntityNotFoundException) => sendError(StatusCodes.NotFound, x)
    // This case must stay last because it matches every remaining non-fatal throwable. Fatal ones,
    // such as VirtualMachineError, are left unhandled.
    case NonFatal(e) => extractRequest { req =>
      logger.error(s"Error processing route: ${req}", e)
      sendError(StatusCodes.InternalServerError, e)
    }
  }

  def sendError(status: StatusCode, t: Throwable): Route = sendError(status, s"${t.getClass.getSimpleName}: ${t.getMessage}")

  def sendError(status: StatusCode, msg: String): StandardRoute = {
    val errorMsg = ErrorHandlingMessage.error(msg)
    // The body is the pretty-printed JSON, sent as application/json.
    val entity = HttpEntity(ContentType(MediaTypes.`application/json`), errorMsg.toJson.prettyPrint)
    complete(HttpResponse(status, entity = entity))
  }

  def sendInfo(status: StatusCode, msg: String): StandardRoute = {
    val errorMsg = ErrorHandlingMessage.info(msg)
    val entity = HttpEntity(ContentType(MediaTypes.`application/json`), errorMsg.toJson.prettyPrint)
    complete(HttpResponse(status, entity = entity))
  }
}
