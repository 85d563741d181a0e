/*
 * Turns a Dropwizard registry into a snapshot keyed by metric kind, a function of the shape that
 * collectStatistics takes; the name maps are copied at call time, so later registrations do not
 * appear in them.
 */
package com.daldatix.utils.common.instrument.measures

import com.codahale.metrics.{Metric, MetricRegistry}

import scala.collection.JavaConverters._

object MetricStatisticsGenerator {

  /**
   * The registry's measures grouped by kind, e.g. "counters" -> (name -> counter).
   */
  def generateRegistryStatistics(registry: MetricRegistry): Map[String, Map[String, Metric]] = Map(
    "gauges" -> registry.getGauges.asScala.toMap,
    "counters" -> registry.getCounters.asScala.toMap,
    "histograms" -> registry.getHistograms.asScala.toMap,
    "meters" -> registry.getMeters.asScala.toMap,
    "timers" -> registry.getTimers.asScala.toMap)
}
