/*
 * Wraps a Dropwizard counter, exposing only a one-step increment.
 */
package com.daldatix.utils.common.instrument.measures.metrics

class Counter(underlying: com.codahale.metrics.Counter) {

  def increment(): Unit = underlying.inc()
}
