/*
 * Checks flattenAttempts: a collection of successful Try values becomes one Success of the values
 * in the same collection type, else the first Failure in order is returned and later ones are
 * dropped.
 */
package com.daldatix.utils.common

import com.daldatix.utils.common.TryHelper._
import org.junit.Assert._
import org.junit.Test

import scala.util.{Failure, Success, Try}

class TryHelperTest {

  @Test
  def allSuccessesGiveTheValuesInTheSameKindOfCollectionElseTheFirstFailureWins(): Unit = {
    val flattened: Try[Set[Int]] = Set(Try(1), Try(2)).flattenAttempts
    assertEquals(Success(Set(1, 2)), flattened)

    val first = new IllegalStateException("first")
    assertEquals(Failure(first), Seq(Success(1), Failure(first), Failure(new IllegalStateException("second"))).flattenAttempts())
  }
}
