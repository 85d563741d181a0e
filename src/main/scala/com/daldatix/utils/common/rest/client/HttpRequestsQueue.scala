/*
 * Sends HTTP requests through a bounded stream queue that feeds a supplied connection-pool flow,
 * completing each request's own promise with its result. queueRequest gzip-encodes a request,
 * offers it with its promise, turns rejected offers into failures and logs failing statuses or
 * errors. unmarshalEntity decodes only 200 responses. The implementing class must supply
 * queueSize, the flow and the implicits before the first request, since that request materializes
 * the queue.
 */
package com.daldatix.utils.common.rest.client

import com.typesafe.scalalogging.StrictLogging
import akka.stream.scaladsl.{Source, Sink, Flow, Keep}
import akka.stream.OverflowStrategy
import akka.http.scaladsl.model._
import akka.http.scaladsl.Http
import akka.http.scaladsl.Http.HostConnectionPool
import akka.stream.QueueOfferResult
import akka.stream.ActorMaterializer
import akka.actor.ActorSystem
import scala.concurrent.{ Future, Promise }
import scala.util.Failure
import scala.util.Success
import scala.util.Try
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.http.scaladsl.model.StatusCodes.OK
import akka.http.scaladsl.unmarshalling.FromEntityUnmarshaller
import akka.http.scaladsl.coding.Gzip
import scala.concurrent.duration._

trait HttpRequestsQueue extends StrictLogging {

  implicit val system: ActorSystem
  implicit val mat: ActorMaterializer
  implicit val ec: scala.concurrent.ExecutionContext

  val queueSize: Int

  val cachedConnectionFlow: Flow[(HttpRequest, Promise[HttpResponse]), (Try[HttpResponse], Promise[HttpResponse]), HostConnectionPool]

  /**
   * Lazy, so the queue reads the abstract members only on first use, after the implementing class
   * has set them.
   */
  private lazy val queue =
    Source.queue[(HttpRequest, Promise[HttpResponse])](queueSize, OverflowStrategy.backpressure)
      .via(cachedConnectionFlow)
      .toMat(Sink.foreach({
        // The flow carries each promise alongside its request, so every result completes the
        // matching caller's future; Keep.left keeps the queue as the materialized value.
        case ((Success(resp), p)) => p.success(resp)
        case ((Failure(e), p))    => p.failure(e)
      }))(Keep.left)
      .run()

  def queueRequest(request: HttpRequest, ignoredStatusCodes: Set[StatusCode] = Set.empty): Future[HttpResponse] = {

    // Reads the entity as text, optionally truncated to maxSize characters
    def getBody(entity: ResponseEntity, maxSize: Option[Int] = None): Future[String] = {
      // If the entity cannot be made strict within 300 ms, recover returns the placeholder text.
      entity.toStrict(300 millis).map { strict =>
        val body = strict.data.utf8String
        maxSize.map { size =>
          // With maxSize 1000, a 1500-character body yields its first 1000 characters plus " ...
          // (truncated)"; a 200-character body is returned unchanged.
          val s = body.substring(0, Math.min(size, body.length))
          if (body.length > s.length) {
            s + " ... (truncated)"
          } else {
            body
          }
        } getOrElse body
      } recover {
        case e =>
          logger.error("Failed to get body", e)
          "NaN (failed to get body)"
      }
    }

    val responsePromise = Promise[HttpResponse]()
    val f = queue.offer(Gzip.encodeMessage(request) -> responsePromise).map {
      // Every outcome except Enqueued fails the promise, so flatMap always ends on the promise's
      // future.
      case QueueOfferResult.Enqueued => responsePromise
      case QueueOfferResult.Dropped => responsePromise.failure(new QueueOverflowException("Queue overflowed. Try again later."))
      case QueueOfferResult.QueueClosed => responsePromise.failure(new RuntimeException("Queue was closed (pool shut down) while running the request. Try again later."))
      case QueueOfferResult.Failure(ex) => responsePromise.failure(ex)
    }.flatMap(_.future)

    // andThen only logs; the caller gets the original result unchanged.
    f.andThen({
      case Success(response) if (response.status.isFailure && !ignoredStatusCodes.contains(response.status)) =>
        for {
          requestBody <- getBody(request.entity, Some(1000))
          // A streamed body can be read only once and the caller reads it, so only a strict one
          // is logged.
          responseBody <- if (response.entity.isStrict) getBody(response.entity) else Future.successful("(streamed, not read)")
        } {
          logger.error(s"HTTP request to the server returned bad status. Code: ${response.status}. URI: ${request.uri}. Request Body: $requestBody. Response Body: $responseBody")
        }
      case Failure(e) => for { body <- getBody(request.entity, Some(1000)) } { logger.error(s"HTTP request to the server failed. URI: ${request.uri}. Body: $body", e) }
    })
  }

  def unmarshalEntity[T](f: Future[HttpResponse])(implicit um: FromEntityUnmarshaller[T]): Future[T] = {
    f.flatMap {
      // Only status 200 is unmarshalled; any other status, even another 2xx, fails, and its entity
      // is discarded.
      case response @ HttpResponse(OK, _, _, _) =>
        Unmarshal(response.entity).to[T]
      case response =>
        val respString = response.toString()
        response.discardEntityBytes()
        Future.failed(new DaldatixRestException(respString))
    }
  }

  def close() {
    // Shuts down all connection pools of the actor system.
    Http(system).shutdownAllConnectionPools()
  }
}
