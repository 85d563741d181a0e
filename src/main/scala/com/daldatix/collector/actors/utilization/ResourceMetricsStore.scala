/*
 * Keeps sliding-window histograms of CPU and memory usage metrics and reports the series whose
 * utilization is above a configured threshold. insertMetrics picks out tagged resource metrics and
 * registers one histogram per resource and tag set the first time it sees one. It stores that
 * series' threshold in metricsThresholds and adds each rounded value. checkUtilization then reads
 * every histogram, maps its key prefix back to a resource, extracts a utilization figure and keeps
 * only those above their threshold.
 */
package com.daldatix.collector.actors.utilization

import java.util.concurrent.TimeUnit

import com.codahale.metrics.{ Histogram, MetricRegistry, SlidingTimeWindowReservoir }
import com.daldatix.apidata.collector.HighResourceUtilization
import com.daldatix.apidata.metrics.{ DoubleMetric, GlobalTags, Metric }
import com.daldatix.collector.actors.utilization.ResourceMetricsStore.Resources.{ CPU, MEMORY }

import scala.concurrent.duration.FiniteDuration

object ResourceMetricsStore {

  object Resources {
    val CPU = "cpu"
    val MEMORY = "memory"
  }

  /**
   * Values are matched against incoming metric names, and keys become the prefixes of histogram
   * keys.
   */
  val ResourceMetricNames = Map(
    CPU -> "cpu-usage",
    MEMORY -> "memory-usage")

  val ResourceParameterName = Map(
    CPU -> "Resource_Test_CriticalCPU_Threshold",
    MEMORY -> "Resource_Test_CriticalMemory_Threshold")

  val ResourceDisplayName = Map(
    CPU -> "Cpu average",
    MEMORY -> "Memory usage")

}

trait ResourceMetricsStore {

  import ResourceMetricsStore._

  import scala.collection.JavaConversions.mapAsScalaMap
  import scala.concurrent.duration._
  import scala.language.{ implicitConversions, postfixOps }

  /**
   * Samples older than this drop out of each histogram, and it is truncated to whole seconds when
   * a histogram is registered.
   */
  val windowSize: FiniteDuration
  val thresholds: Map[String, Double]

  val registry = new MetricRegistry()
  val metricsThresholds = collection.concurrent.TrieMap[String, Double]()

  def insertMetrics(metrics: List[Metric]): Unit = {

    for {
      metric <- metrics
      doubleMetric <- metric match {
        case p: DoubleMetric => Some(p)
        case _               => None
      }
      (resourceKey, resourceMetricName) <- ResourceMetricNames
      // Only a DoubleMetric whose name equals a resource metric name and that carries
      // ResourceMetricTag set to "true" passes, and all other metrics are dropped without error.
      if isResourceMetric(doubleMetric, resourceMetricName)
    } {
      val metricKey = generateMetricKey(resourceKey, doubleMetric)

      if (!registry.getNames.contains(metricKey)) {
        createMetricData(metricKey)
        // Runs once per key, and thresholds must contain the resource key or this lookup throws.
        metricsThresholds.put(metricKey, thresholds(resourceKey))
      }

      // update takes a Long, so the implicit Double2Long rounds the value first, so 72.6 is
      // recorded as 73.
      registry.histogram(metricKey).update(doubleMetric.value)
    }
  }

  def checkUtilization(): Set[HighResourceUtilization] = {
    registry.getHistograms.flatMap({ case (key, histogram) => getCheckedValue(key, histogram) match {
      // The comparison is strict, so a value exactly at the threshold is not reported.
      case Some(hr: HighResourceUtilization) if hr.value > hr.threshold => Set(hr)
      case _ => Set.empty[HighResourceUtilization]
    }}).toSet
  }

  private def createMetricData(resourceKey: String): Histogram = {
    registry.register(resourceKey, new Histogram(new SlidingTimeWindowReservoir(windowSize.toSeconds, TimeUnit.SECONDS)))
  }

  private def generateMetricKey(resourceKey: String, metric: DoubleMetric): String =
    // Gives keys such as "cpu-" followed by the tags' hash code, so two tag sets with the same
    // hash code share one histogram.
    s"$resourceKey-${metric.tags.hashCode()}"

  // Metric keys are prefixed with the resource key they were generated from
  private def getResourceKey(metricKey: String): Option[String] =
    ResourceMetricNames.collectFirst {
      case (resourceKey, _) if metricKey.startsWith(resourceKey) => resourceKey
    }

  private def isResourceMetric(metric: DoubleMetric, resourceName: String): Boolean =
    metric.name == resourceName && metric.tags.exists(_ == (GlobalTags.ResourceMetricTag, "true"))

  private def getCheckedValue(key: String, histogram: Histogram): Option[HighResourceUtilization] = {
    for {
      resourceKey <- getResourceKey(key)
      utilization <- UtilizationExtractors(resourceKey)(histogram)
    } yield {
      HighResourceUtilization(ResourceDisplayName(resourceKey), utilization, metricsThresholds(key))
    }
  }

  private def UtilizationExtractors(resource: String): Histogram => Option[Double] = resource match {
    case CPU    => (h: Histogram) => Some(h.getSnapshot.getMean)
    // With an empty window headOption gives None, so no memory report is produced.
    case MEMORY => (h: Histogram) => h.getSnapshot.getValues.headOption.map(_.toDouble)
  }

  private implicit def Double2Long(double: Double): Long = double.round
}
