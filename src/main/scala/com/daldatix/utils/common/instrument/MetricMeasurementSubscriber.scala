/*
 * Logs the metrics of measurers that lazily build a Dropwizard MetricRegistry. Such a measurer
 * gets a callback, later called with a logger and its registry, which starts an SLF4J reporter
 * writing every metric each 30 seconds. Other measurers get no reporter.
 */
package com.daldatix.utils.common.instrument

import java.util.concurrent.TimeUnit

import com.codahale.metrics.{MetricRegistry, Slf4jReporter}
import com.daldatix.utils.common.instrument.measures.{LazyInitializationMeasurer, MetricMeasurer}
import org.slf4j.Logger

object MetricMeasurementSubscriber {
  def subscribe(measurer: MetricMeasurer): Unit = measurer match {
    case measurer: LazyInitializationMeasurer[MetricRegistry] ⇒ measurer.subscribe(metricRegistrySubscriber)
    case _ ⇒ // others need to be added if the need arises
  }

  private def metricRegistrySubscriber(logger: Logger, metricRegistry: MetricRegistry): Unit = {
    val builder: Slf4jReporter.Builder = Slf4jReporter.forRegistry(metricRegistry).outputTo(logger)

    builder.build().start(30, TimeUnit.SECONDS)
  }
}
