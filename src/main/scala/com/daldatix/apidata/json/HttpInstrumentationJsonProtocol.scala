/*
 * Turns dropwizard counters, meters and timers into JSON objects for HTTP responses, through
 * SprayJsonSupport marshalling. A counter gives only its count. A meter gives its count, mean rate
 * and moving-average rates. A timer adds to those rates the min, max, mean, median and 95th and
 * 99th percentiles of its snapshot.
 */
package com.daldatix.apidata.json

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import com.codahale.metrics._
import spray.json._

/**
 * Writes instrumentation statistics (dropwizard metrics) as JSON. Statistics are only sent, never
 * read back.
 */
trait HttpInstrumentationJsonProtocol extends SprayJsonSupport with DefaultJsonProtocol {

  implicit object InstrumentationMetricFormat extends JsonFormat[Metric] {
    override def write(metric: Metric): JsValue = metric match {
      case counter: Counter => JsObject("count" -> JsNumber(counter.getCount))
      case timer: Timer => JsObject(rates(timer) ++ snapshot(timer.getSnapshot))
      case meter: Meter => JsObject(rates(meter))
    }

    /**
     * Present only because JsonFormat requires a reader; every call fails with a deserialization
     * error.
     */
    override def read(json: JsValue): Metric = deserializationError("Instrumentation metrics cannot be read")

    private def rates(m: Metered): Map[String, JsValue] = Map(
      "count" -> JsNumber(m.getCount),
      "meanRate" -> JsNumber(m.getMeanRate),
      "oneMinuteRate" -> JsNumber(m.getOneMinuteRate),
      "fiveMinuteRate" -> JsNumber(m.getFiveMinuteRate),
      "fifteenMinuteRate" -> JsNumber(m.getFifteenMinuteRate))

    /**
     * All six values come from the one snapshot passed in, so they describe the same set of
     * samples.
     */
    private def snapshot(s: Snapshot): Map[String, JsValue] = Map(
      "min" -> JsNumber(s.getMin),
      "max" -> JsNumber(s.getMax),
      "mean" -> JsNumber(s.getMean),
      "median" -> JsNumber(s.getMedian),
      "p95" -> JsNumber(s.get95thPercentile),
      "p99" -> JsNumber(s.get99thPercentile))
  }
}
