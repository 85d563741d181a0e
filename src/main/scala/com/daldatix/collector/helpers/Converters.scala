/*
 * Converts between TimeSpan and Scala FiniteDuration through milliseconds, and turns an optional
 * throwable's stack trace into a string.
 */
package com.daldatix.collector.helpers

import java.util.concurrent.TimeUnit

import com.google.common.base.Throwables
import com.daldatix.apidata.time.TimeSpan

import scala.concurrent.duration.{Duration, FiniteDuration}

/**
  * Helper class to perform various conversions between types.
  */
object Converters {
  def convertTimeSpanToScalaDuration(timeSpan: TimeSpan): FiniteDuration = Duration(timeSpan.toMilliseconds, TimeUnit.MILLISECONDS)

  /**
   * toMillis truncates, so 1500 microseconds becomes a 1 ms TimeSpan.
   */
  def convertScalaDurationToTimeSpan(duration: FiniteDuration): TimeSpan = TimeSpan.fromMilliseconds(duration.toMillis)

  /**
   * An absent throwable gives None.
   */
  def throwableToStackTrace(t: Option[Throwable]): Option[String] = {
    t.map { x => Throwables.getStackTraceAsString(x) }
  }
}
