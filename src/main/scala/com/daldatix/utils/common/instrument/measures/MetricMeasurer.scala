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

/**
 * Names the measures of a service. Each getter gives the measure registered under the name,
 * creating it on first use, so callers in different places share it.
 */
trait MetricMeasurer {
  def getMeter(name: String): com.codahale.metrics.Meter
  def getCounter(name: String): metrics.Counter
  def getTimer(name: String): metrics.Timer

  /**
   * Counts one down; a counter that reaches zero is dropped, so it no longer shows in statistics.
   */
  def decrementOrRemoveCounter(name: String): Unit
}
