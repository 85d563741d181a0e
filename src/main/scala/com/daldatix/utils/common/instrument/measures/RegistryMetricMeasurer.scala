/*
 * Backs the measurer API with a Dropwizard registry and runs subscribers against it once
 * initialize has run its function. subscribe and initialize share the subscriber list and the
 * initialized flag under the instance lock, but call subscribers outside it. A subscriber that
 * arrives while initialize runs is therefore either queued and run by initialize, or run directly
 * by subscribe, exactly once either way.
 */
package com.daldatix.utils.common.instrument.measures

import com.codahale.metrics.{Meter, Metric, MetricRegistry}
import com.daldatix.utils.common.instrument.measures.metrics.{Counter, Timer}
import org.slf4j.{Logger, LoggerFactory}

/**
 * Keeps its measures in a Dropwizard registry. Subscribers (e.g. reporters) get the registry once
 * initialize has run; those subscribing later get it at once.
 */
class RegistryMetricMeasurer(registry: MetricRegistry = new MetricRegistry)
  extends MetricMeasurer
    with LazyInitializationMeasurer[MetricRegistry]
    with MeasurerStatistics[MetricRegistry, Map[String, Metric]] {

  private val logger: Logger = LoggerFactory.getLogger(getClass)
  private var subscribers: List[(Logger, MetricRegistry) ⇒ Unit] = Nil
  private var initialized = false

  override def getMeter(name: String): Meter = registry.meter(name)

  override def getCounter(name: String): Counter = new Counter(registry.counter(name))

  override def getTimer(name: String): Timer = new Timer(registry.timer(name))

  /**
   * A name with no counter is created by counter(), drops to -1 and is removed at once; after any
   * removal the next getCounter starts a new counter at zero.
   */
  override def decrementOrRemoveCounter(name: String): Unit = synchronized {
    val counter = registry.counter(name)
    counter.dec()
    if (counter.getCount <= 0) registry.remove(name)
  }

  override def subscribe(subscriber: (Logger, MetricRegistry) ⇒ Unit): Unit = {
    val now = synchronized {
      if (!initialized) subscribers = subscribers :+ subscriber
      initialized
    }
    if (now) subscriber(logger, registry)
  }

  override def initialize(func: MetricRegistry ⇒ Unit): Unit = {
    func(registry)
    val waiting = synchronized {
      initialized = true
      val all = subscribers
      subscribers = Nil
      all
    }
    waiting.foreach(_(logger, registry))
  }

  override def collectStatistics(func: MetricRegistry ⇒ Map[String, Map[String, Metric]]): Map[String, Map[String, Metric]] =
    func(registry)
}
