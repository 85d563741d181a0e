package com.daldatix.apidata.metrics

/**
 * Tags with a meaning shared by the collector and the server.
 */
object GlobalTags {
  /** The reporting interval of a metric, in seconds. */
  val TsStepTag: String = Metric.TsStepTag
  val DeviceId = "im.device-id"
  /** Set to "true" on the metrics that the resource utilization check reads. */
  val ResourceMetricTag = "im.resource-metric"
  /** Interrogation succeeds only when it found all of these tags. */
  val requiredTagsToInterrogationSuccess: Set[String] = Set("vendor", "os.name")
}

/**
 * Tags that tell the server how to show a metric.
 */
object LiveConfigTags {
  val DISPLAY_TYPE_TAG = "im.display-type"
  val LIVE_CONFIG_TAG = "im.live-config"
  val IDENTITY_TAGS_TAG = "im.identity-tags"
  val DISPLAY_NAME_TAG = "im.display-name"
}
