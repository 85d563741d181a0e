package com.daldatix.utils.common.instrument.measures.metrics

import scala.concurrent.duration.{Duration, FiniteDuration}

/**
 * A named timer; time() starts a measure of it, whose stop() records and gives the time taken.
 * stop() on a timer that was never started gives None.
 */
class Timer private(underlying: com.codahale.metrics.Timer, context: Option[com.codahale.metrics.Timer.Context]) {

  def this(underlying: com.codahale.metrics.Timer) = this(underlying, None)

  def time(): Timer = new Timer(underlying, Some(underlying.time()))

  def stop(): Option[FiniteDuration] = context.map(c ⇒ Duration.fromNanos(c.stop()))
}
