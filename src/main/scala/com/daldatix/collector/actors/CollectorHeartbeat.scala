/*
 * An actor that sends a numbered hello to the server, and after each successful reply schedules
 * the next one ten seconds later with the counter raised by one. Timeouts and queue overflows are
 * retried after the same delay while the retry budget in failureRetries lasts. Other exceptions,
 * or an exhausted budget, send SayHelloFailed to the manager and reset the failure count.
 */
package com.daldatix.collector.actors

import java.util.concurrent.{TimeUnit, TimeoutException}

import akka.actor.{ActorLogging, ActorRef, Props}
import akka.http.scaladsl.model.HttpResponse
import com.daldatix.collector.api.server.ServerApi
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.client.QueueOverflowException

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.FiniteDuration

object CollectorHeartbeat {
  private val HELLO_INTERVAL = FiniteDuration(10, TimeUnit.SECONDS)

  private val HELLO_MEASURE_KEY = "On-SayHello-Method:restClient.sayHello"

  val NAME = "collector-heartbeat"

  /**
    * Instantiates the collector heartbeat actor.
    *
    */
  def props(collectorId: String,
            serverApi: ServerApi[HttpResponse],
            manager: ActorRef,
            failureRetries: Option[Int])(implicit metricMeasurer: MetricMeasurer) =
    Props(new CollectorHeartbeat(collectorId, serverApi, manager, failureRetries))

  /**
   * The counter starts at 0 and rises by one with each successful round trip or timeout retry.
   */
  case class SayHello(counter: Int = 0)

  case class SayHelloFailed(cause: Throwable)

}

class CollectorHeartbeat(collectorId: String,
                         serverApi: ServerApi[HttpResponse],
                         manager: ActorRef,
                         failureRetries: Option[Int])(implicit val metricMeasurer: MetricMeasurer)
  extends InstrumentedActor with ActorLogging {

  implicit val ec: ExecutionContext = context.dispatcher

  /**
   * Counts failures since the last success or escalation; the future callbacks read and change it.
   */
  var failuresCount: Int = 0

  override def receive: Receive = {
    case CollectorHeartbeat.SayHello(counter) =>
      log.info(s"Sending SayHello($counter).")
      measureFuture(CollectorHeartbeat.HELLO_MEASURE_KEY) {
        serverApi.sayHello(collectorId, counter)
      } map { response =>
        log.info(s"Received SayHello response, Counter:= $counter, Response:= $response")
        resetFailureCounter()
        context.system.scheduler.scheduleOnce(CollectorHeartbeat.HELLO_INTERVAL,
          self,
          CollectorHeartbeat.SayHello(counter + 1))
      } onFailure {
        // A timeout retries with the next counter value, while a queue overflow retries the same
        // one.
        case timeoutEx: TimeoutException =>
          log.error(timeoutEx, s"SayHello($counter) request timeout, FailuresCount:= $failuresCount")
          handleRequestFailure(counter + 1, timeoutEx)
        case queueOverflowEx: QueueOverflowException =>
          log.error(queueOverflowEx, s"Failed to send SayHello($counter), FailuresCount:= $failuresCount")
          handleRequestFailure(counter, queueOverflowEx)
        // Any other exception escalates at once, without using the retry budget.
        case ex: Exception =>
          log.error(ex, s"An error occurred while SayHello($counter).")
          sendSayHelloFailure(ex)
      }
  }

  private def handleRequestFailure(counter: Int, ex: Exception): Unit = {
    if (shouldRetry()) {
      context.system.scheduler.scheduleOnce(CollectorHeartbeat.HELLO_INTERVAL, self, CollectorHeartbeat.SayHello(counter))
    } else {
      log.error(ex, s"SayHello failures count exceeded allowed retries count of := ${failureRetries.getOrElse(0)}, escalating")
      sendSayHelloFailure(ex)
    }
  }

  private def sendSayHelloFailure(ex: Exception): Unit = {
    // Resetting first gives any later SayHello a full retry budget.
    resetFailureCounter()
    manager ! CollectorHeartbeat.SayHelloFailed(ex)
  }

  // Without a configured retry count, failures are never retried
  private def shouldRetry(): Boolean = {
    // With Some(2), the first and second failures see 0 and 1 and retry, and the third sees 2 and
    // escalates. With None the counter is never incremented.
    failureRetries.fold(false)(allowedRetries => incrementFailureCounter() < allowedRetries)
  }

  /**
   * Returns the value from before the increment, so the first failure compares 0.
   */
  private def incrementFailureCounter(): Int = {
    val current = failuresCount
    failuresCount += 1
    current
  }

  private def resetFailureCounter() = {
    failuresCount = 0
  }
}
