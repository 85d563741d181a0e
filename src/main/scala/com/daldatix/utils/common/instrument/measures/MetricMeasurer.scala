package com.daldatix.utils.common.instrument.measures

import org.slf4j.Logger

trait LazyInitializationMeasurer[T] {
  /**
   * Callbacks receive a logger plus the measured T.
   */
  def subscribe(subscriber: (Logger, T) ⇒ Unit): Unit
  def initialize(func: T ⇒ Unit): Unit
}

trait MeasurerStatistics[T,U] {
  /**
   * Results are keyed by statistic name.
   */
  def collectStatistics(func: T ⇒ Map[String, U]): Map[String, U]
}
