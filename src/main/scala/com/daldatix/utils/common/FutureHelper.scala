package com.daldatix.utils.common

import java.util.concurrent.atomic.AtomicInteger

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success}

object FutureHelper {

  /**
   * The first value of the futures to succeed; when all fail, the failure of the last one to fail.
   */
  def firstSucceededOf[A](futures: Iterable[Future[A]])(implicit ec: ExecutionContext): Future[A] = {
    val promise = Promise[A]()
    val pending = new AtomicInteger(futures.size)
    if (futures.isEmpty) promise.failure(new NoSuchElementException("No futures to wait for"))
    futures.foreach(_.onComplete {
      case Success(value) ⇒ promise.trySuccess(value)
      case Failure(e) ⇒ if (pending.decrementAndGet() == 0) promise.tryFailure(e)
    })
    promise.future
  }
}
