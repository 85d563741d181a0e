/*
 * Turns future service responses into Akka HTTP routes, optionally timing each request with a
 * named timer from the metric measurer. Every ok and noContent overload funnels into the first ok.
 * That ok starts the timer, stops it once the future finishes, and completes the request with the
 * response's toHttpResponse form, logging a GenericFailure together with the request first. An
 * implicit conversion lets handlers return a plain ServiceResponse, and the error helpers delegate
 * to ErrorHandlingMessage.
 */
package com.daldatix.utils.common.rest.api

import akka.http.scaladsl.marshalling.ToResponseMarshaller
import akka.http.scaladsl.model.StatusCode
import akka.http.scaladsl.server._
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.api.RestApi.FutureResponse
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ExecutionContext, Future}
import scala.language.implicitConversions

trait RestApi extends Pagination with Directives with StrictLogging {

  implicit protected val ec: ExecutionContext = ExecutionContext.global

  def routes: Route

  def metricMeasurer: MetricMeasurer

  /**
   * The response is by-name, so it is only evaluated after the timer context has been started.
   */
  protected def ok[A](response: => FutureResponse[A], timerName: Option[String] = None)(implicit ec: ExecutionContext, marshaller: ToResponseMarshaller[A]): Route = {
    val timer = timerName.map(t => metricMeasurer.getTimer(t))

    val context = timer.map(_.time())

    // andThen runs on success and failure alike, so the timer always stops once the future
    // completes, and the result passes through unchanged.
    val timedResponse = response andThen { case _ =>
      context.foreach(_.stop())
    }

    onSuccess(timedResponse) {
      // Only GenericFailure results are logged with the request; a missing cause is passed to the
      // logger as null.
      case failure @ GenericFailure(message, cause) =>
        extractRequest { request =>
          logger.error(s"Generic failure when processing request: $request. Message: $message.", cause.orNull)
          complete(failure.toHttpResponse)
        }
      case other =>
        complete(other.toHttpResponse)
    }
  }

  /**
   * Wraps an already computed response in a Future run on the given context.
   */
  implicit protected def responseToFuture[A](response: ServiceResponse[A])(implicit ec: ExecutionContext): FutureResponse[A] = {
    Future(response)
  }

  protected def ok[A](response: => FutureResponse[A])(implicit ec: ExecutionContext, marshaller: ToResponseMarshaller[A]): Route = {
    ok[A](response, None)
  }

  protected def ok[A](timerName: String)(response: => FutureResponse[A])(implicit ec: ExecutionContext, marshaller: ToResponseMarshaller[A]): Route = {
    ok[A](response, Some(timerName))
  }

  protected def noContent(response: => FutureResponse[Unit], timerName: Option[String] = None)(implicit ec: ExecutionContext): Route = {
    // no marshaller is passed for an empty response
    ok(response, timerName)(ec, null)
  }

  protected def noContent(response: => FutureResponse[Unit])(implicit ec: ExecutionContext): Route = {
    noContent(response, None)
  }

  protected def noContent(timerName: String)(response: => FutureResponse[Unit])(implicit ec: ExecutionContext): Route = {
    noContent(response, Some(timerName))
  }

  protected def handleException(): PartialFunction[Throwable, Route] = ErrorHandlingMessage.handleException()

  protected def sendError(status: StatusCode, t: Throwable): Route = ErrorHandlingMessage.sendError(status, t)

  protected def sendError(status: StatusCode, msg: String): StandardRoute = ErrorHandlingMessage.sendError(status, msg)
}

object RestApi {
  type FutureResponse[A] = Future[ServiceResponse[A]]
}
