/*
 * Models the outcome of a service call as a sealed result type that is either a value (Success), a
 * valueless outcome (NoChange, Accepted) or a Failure with a message, and turns each into an Akka
 * HTTP response with a matching status. map and flatMap chain results and pass valueless responses
 * through unchanged, while map on Success converts non-fatal exceptions into GenericFailure. The
 * companion wraps throwing code or failed futures in GenericFailure, folds a collection of
 * responses into one, and lifts Option and Try into responses.
 */
package com.daldatix.utils.common.rest.api

import akka.http.scaladsl.marshalling.{Marshaller, ToResponseMarshallable, ToResponseMarshaller}
import akka.http.scaladsl.model.{HttpEntity, HttpResponse, StatusCodes}

import scala.collection.{TraversableLike, generic}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import scala.util.control.NonFatal

sealed trait ServiceResponse[+A] {
  def returnValue: Option[A]

  def toHttpResponse()(implicit marshaller: Marshaller[A, HttpResponse]): ToResponseMarshallable

  def map[B](f: A => B): ServiceResponse[B]

  def flatMap[B](f: A => ServiceResponse[B]): ServiceResponse[B]
}

object ServiceResponse {

  /**
   * The by-name operation is evaluated inside the try, so a non-fatal exception becomes
   * GenericFailure with the given message and the exception as cause, while fatal errors still
   * propagate.
   */
  def recoverWithMessage[A](message: String)(unsafeOperation: => ServiceResponse[A]): ServiceResponse[A] = {
    try {
      unsafeOperation
    } catch {
      case NonFatal(e) => GenericFailure(message, Some(e))
    }
  }

  def futureRecoverWithMessage[A](message: String)(unsafeOperation: => Future[ServiceResponse[A]])
                                 (implicit ec: ExecutionContext = scala.concurrent.ExecutionContext.global): Future[ServiceResponse[A]] = {

    // Only a failed future is recovered, and a future that already holds a Failure response is
    // returned as it is.
    unsafeOperation recover {
      case NonFatal(e) => GenericFailure(message, Some(e))
    }
  }

  implicit class ServiceResponsesHelper[A, Repr, That](responses: TraversableLike[ServiceResponse[A], Repr])(implicit bf: generic.CanBuildFrom[Repr, A, That]) {

    /**
     * Empty input yields Success of an empty collection built by bf. Otherwise the first Failure
     * in traversal order wins, else the values are gathered: valueless responses add nothing, so
     * Success(1), Success(()), NoChange, Success(2) gives Success of 1 and 2.
     */
    def toSingleResponse: ServiceResponse[That] = {
      if (responses.isEmpty)
        Success(bf(responses.repr).result())
      else {
        responses.collectFirst { case failure: Failure => failure }.getOrElse {
          Success(responses.flatMap(_.returnValue))
        }
      }
    }

    /** Useful in cases you want to abort early on failure but still return the successful response in the non-failure case
      */
    def failureOrHead(): Option[ServiceResponse[A]] = responses collectFirst {
      // An empty collection gives None, and with no Failure the head may be NoChange or Accepted.
      case failure: Failure => failure
    } orElse responses.headOption
  }

  implicit class OptionToServiceResponse[A](option: Option[A]) {
    def toSuccessOrElse(ifEmpty: ServiceResponse[A]): ServiceResponse[A] = option.map(Success(_)).getOrElse(ifEmpty)
  }

  implicit class TryToServiceResponse[A](`try`: Try[A]) {
    def toServiceResponse(onFailure: Throwable => ServiceResponse[A]): ServiceResponse[A] = `try` match {
      case scala.util.Success(value) => Success(value)
      case scala.util.Failure(exception) => onFailure(exception)
    }
  }
}

case class Success[+A](value: A) extends ServiceResponse[A] {
  /**
   * A Unit value reports no return value, so Success.empty adds nothing when responses are
   * combined.
   */
  override val returnValue: Option[A] = value match {
    case _: Unit => None
    case v => Option(v)
  }

  override def toHttpResponse()(implicit marshaller: Marshaller[A, HttpResponse]): ToResponseMarshallable = {
    value match {
      // Unit becomes 204 No Content, and any other value is marshalled with the implicit
      // marshaller.
      case _: Unit => HttpResponse(StatusCodes.NoContent)
      case v => v
    }
  }

  /**
   * An exception from f becomes GenericFailure whose message embeds the value's string form.
   */
  override def map[B](f: A => B): ServiceResponse[B] = ServiceResponse.recoverWithMessage(s"Failed to map service response with value: $value") {
    Success(f(value))
  }

  /**
   * Unlike map, an exception thrown by f reaches the caller.
   */
  override def flatMap[B](f: (A) => ServiceResponse[B]): ServiceResponse[B] = f(value)
}

object Success {
  def empty: Success[Unit] = Success(())
}

trait NoValueResponse extends ServiceResponse[Nothing] {
  override val returnValue: Option[Nothing] = None

  /**
   * f is never called and this same object is returned, so a failure or NoChange ends a chain
   * early.
   */
  override def map[B](f: Nothing => B): ServiceResponse[B] = this
  override def flatMap[B](f: Nothing => ServiceResponse[B]): ServiceResponse[B] = this
}

sealed trait Failure extends NoValueResponse
// Doesn't achieve much, but this way methods returning Failure won't have to specify type param

object NoChange extends NoValueResponse {
  override def toHttpResponse()(implicit marshaller: ToResponseMarshaller[Nothing]): ToResponseMarshallable = HttpResponse(StatusCodes.NotModified)
}

object Accepted extends NoValueResponse {
  override def toHttpResponse()(implicit marshaller: ToResponseMarshaller[Nothing]): ToResponseMarshallable = HttpResponse(StatusCodes.Accepted)
}

case class NoSuchElement(message: String) extends Failure {
  override def toHttpResponse()(implicit marshaller: ToResponseMarshaller[Nothing]): ToResponseMarshallable = HttpResponse(StatusCodes.NotFound, entity = HttpEntity(message))
}

case class IllegalArgument(message: String, cause: Option[Throwable] = None) extends Failure {
  override def toHttpResponse()(implicit marshaller: ToResponseMarshaller[Nothing]): ToResponseMarshallable = HttpResponse(StatusCodes.BadRequest, entity = HttpEntity(message))
}

case class GenericFailure(message: String, cause: Option[Throwable] = None) extends Failure {
  override def toHttpResponse()(implicit marshaller: ToResponseMarshaller[Nothing]): ToResponseMarshallable = HttpResponse(StatusCodes.InternalServerError, entity = HttpEntity(message))
}
