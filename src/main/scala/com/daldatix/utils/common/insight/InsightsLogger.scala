package com.daldatix.utils.common.insight

import java.util.concurrent.ArrayBlockingQueue

import com.daldatix.utils.common.insight.InsightServerApi.InsightLog
import com.typesafe.scalalogging.StrictLogging

import scala.collection.JavaConverters._

/**
 * Logs insights and keeps them until they are drained to be sent to the server. When the queue
 * is full, new insights are only logged.
 */
object InsightsLogger extends StrictLogging {
  private val MAX_PENDING = 10000
  private val pending = new ArrayBlockingQueue[InsightLog](MAX_PENDING)

  def write(name: String, fields: Map[String, String]): Unit = {
    val insight = InsightLog(name, fields)
    logger.debug(s"Insight: $insight")
    if (!pending.offer(insight)) logger.warn(s"Insight queue is full, insight '$name' is not kept")
  }

  /**
   * Takes the insights written so far, oldest first.
   */
  def drain(): List[InsightLog] = {
    val taken = new java.util.ArrayList[InsightLog]()
    pending.drainTo(taken)
    taken.asScala.toList
  }
}
