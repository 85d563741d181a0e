package com.daldatix.apidata.metrics

import spray.json.JsValue

/**
 * One measured value of a device at a time, described by its tags.
 */
sealed trait Metric {
  def tags: Map[String, String]
  def value: Any
  def timestamp: Long

  /**
   * The metric's name, from its name tag; empty when the tag is missing.
   */
  def name: String = tags.getOrElse(Metric.MetricNameTag, "")

  /**
   * The given tags are added; on a clash they replace the metric's own.
   */
  def withTags(newTags: Map[String, String]): Metric

  def withTimestamp(newTimestamp: Long): Metric
}

object Metric {
  val MetricNameTag = "im.name"
  val TsDataTypeTag = "im.dstype"
  val TsStepTag = "im.step"
}

case class DoubleMetric(tags: Map[String, String], value: Double, timestamp: Long) extends Metric {
  override def withTags(newTags: Map[String, String]): DoubleMetric = copy(tags = tags ++ newTags)
  override def withTimestamp(newTimestamp: Long): DoubleMetric = copy(timestamp = newTimestamp)
}

/**
 * A metric whose value is a JSON structure (an object, or an array of objects).
 */
case class ComplexMetric(tags: Map[String, String], value: JsValue, timestamp: Long) extends Metric {
  override def withTags(newTags: Map[String, String]): ComplexMetric = copy(tags = tags ++ newTags)
  override def withTimestamp(newTimestamp: Long): ComplexMetric = copy(timestamp = newTimestamp)
}

/**
 * A batch of metrics sent to the server together.
 */
case class MetricMessage(metrics: List[Metric])
