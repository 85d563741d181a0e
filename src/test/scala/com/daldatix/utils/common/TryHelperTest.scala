package com.daldatix.utils.common

import com.daldatix.utils.common.TryHelper._
import org.junit.Assert._
import org.junit.Test

import scala.util.{Failure, Success, Try}

class TryHelperTest {

  @Test
  def allSuccessesGiveTheValuesInTheSameKindOfCollection(): Unit = {
    val flattened: Try[Set[Int]] = Set(Try(1), Try(2)).flattenAttempts
    assertEquals(Success(Set(1, 2)), flattened)
  }

  @Test
  def theFirstFailureWins(): Unit = {
    val first = new IllegalStateException("first")
    val attempts = Seq(Success(1), Failure(first), Failure(new IllegalStateException("second")))
    assertEquals(Failure(first), attempts.flattenAttempts())
  }
}
