package com.daldatix.utils.common.instrument

import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.instrument.measures.metrics.{Counter, Timer}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Measures of the mixing class; its counter is named after the class by default.
 */
trait Instrumentation {
  def metricMeasurer: MetricMeasurer

  private def defaultName: String = getClass.getName

  def findTimer(name: String): Timer = metricMeasurer.getTimer(name)

  def findCounter(name: String = defaultName): Counter = metricMeasurer.getCounter(name)

  def decrementOrRemoveCounter(name: String = defaultName): Unit = metricMeasurer.decrementOrRemoveCounter(name)

  /**
   * Times the future from its creation until it completes, whether it succeeds or fails.
   */
  def measureFuture[A](name: String)(future: ⇒ Future[A])(implicit ec: ExecutionContext): Future[A] = {
    val timer = findTimer(name).time()
    val result = future
    result.onComplete(_ ⇒ timer.stop())
    result
  }
}
