package com.daldatix.utils.common.instrument.measures

import com.codahale.metrics.Meter
import com.daldatix.utils.common.instrument.measures.metrics.{Counter, Timer}

/**
 * Keeps nothing: every call gives a fresh measure of its own. Timers still measure, so durations
 * taken from them stay true.
 */
object EmptyMeasurer extends MetricMeasurer {
  override def getMeter(name: String): Meter = new Meter()

  override def getCounter(name: String): Counter = new Counter(new com.codahale.metrics.Counter())

  override def getTimer(name: String): Timer = new Timer(new com.codahale.metrics.Timer())

  override def decrementOrRemoveCounter(name: String): Unit = ()
}
