package com.daldatix.collector.commandrunner.testing

import com.daldatix.apidata.ApiJsonProtocols.MetricFormat
import com.daldatix.apidata.metrics.Metric
import com.daldatix.collector.commands.execution.{CommandExecutionResult, InterrogationCommandExecutionResult, MonitoringCommandExecutionResult}
import spray.json.DefaultJsonProtocol._
import spray.json._

/**
  * The stored test of a command's parsing: its cases, each an input with the result expected from it.
  *
  * @see FileCommandParsingTestDao
  */
case class CommandParsingTest(cases: Set[CommandParsingTestCase])

object CommandParsingTest {

  /**
    * The expected result of a case as stored on disk: the tags of an interrogation command or the
    * metrics of a monitoring command, e.g. {"type": "monitoring", "metrics": [...]}. Only these two are
    * compared by CommandParsingTester, so no other result can be stored.
    */
  implicit object CommandExecutionResultJsonFormat extends RootJsonFormat[CommandExecutionResult] {
    private val Interrogation = "interrogation"
    private val Monitoring = "monitoring"

    override def write(result: CommandExecutionResult): JsValue = result match {
      case InterrogationCommandExecutionResult(tags, _) => JsObject("type" -> JsString(Interrogation), "tags" -> tags.toJson)
      case MonitoringCommandExecutionResult(metrics, _) => JsObject("type" -> JsString(Monitoring), "metrics" -> metrics.toJson)
      case other => serializationError(s"Can't store a result of type ${other.getClass.getSimpleName}")
    }

    override def read(json: JsValue): CommandExecutionResult = {
      val fields = json.asJsObject.fields
      fields.get("type") match {
        case Some(JsString(Interrogation)) => InterrogationCommandExecutionResult(field[Map[String, String]](fields, "tags"))
        case Some(JsString(Monitoring)) => MonitoringCommandExecutionResult(field[Set[Metric]](fields, "metrics"))
        case other => deserializationError(s"Unknown result type: $other")
      }
    }

    private def field[A: JsonReader](fields: Map[String, JsValue], name: String): A =
      fields.getOrElse(name, deserializationError(s"Missing field '$name'")).convertTo[A]
  }
}
