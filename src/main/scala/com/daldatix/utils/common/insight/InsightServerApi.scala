/*
 * Defines a sender of insight-log batches whose result type each implementation picks, plus the
 * spray-json format that writes each log as an object holding its name and fields.
 */
package com.daldatix.utils.common.insight

import com.daldatix.utils.common.insight.InsightServerApi.InsightLog
import spray.json.{DefaultJsonProtocol, RootJsonFormat}

import scala.concurrent.Future

trait InsightServerApi[A] {
  def sendInsightLogs(insights: List[InsightLog]): Future[A]
}

object InsightServerApi {

  /**
   * One insight: its kind (e.g. "command_step_output") and its fields.
   */
  case class InsightLog(name: String, fields: Map[String, String])

  object InsightLog extends DefaultJsonProtocol {
    implicit val format: RootJsonFormat[InsightLog] = jsonFormat2(InsightLog.apply)
  }
}
