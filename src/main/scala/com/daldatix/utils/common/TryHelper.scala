package com.daldatix.utils.common

import scala.collection.generic.CanBuildFrom
import scala.language.higherKinds
import scala.util.{Failure, Success, Try}

object TryHelper {

  implicit class TraversableOfAttemptsHelper[A, CC[X] <: TraversableOnce[X]](attempts: CC[Try[A]]) {

    /**
     * All the values in the same kind of collection, or the first failure met.
     */
    def flattenAttempts()(implicit cbf: CanBuildFrom[CC[Try[A]], A, CC[A]]): Try[CC[A]] = {
      val builder = cbf(attempts)
      val iterator = attempts.toIterator
      while (iterator.hasNext) iterator.next() match {
        case Success(value) ⇒ builder += value
        case Failure(e) ⇒ return Failure(e)
      }
      Success(builder.result())
    }
  }
}
