package com.daldatix.collector.actors

import akka.actor.{ActorLogging, ActorRef}
import scala.util.{Try,Success,Failure}
import com.daldatix.utils.common.TryHelper._
import com.daldatix.utils.common.StringHelper
import com.daldatix.apidata.metrics.{Metric, DoubleMetric, ComplexMetric}
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.commands.{CollectorCommandStep, CollectorCommand, CollectorInterrogationCommand, CollectorMonitoringCommand, CollectorBackupCommand}
import com.daldatix.collector.commands.execution._
import com.daldatix.collector.commands.parsing._
import com.daldatix.collector.CommandFailure
import com.daldatix.collector.GenericFailure
import com.daldatix.collector.actors.messages._
import com.daldatix.collector.CollectorFailure
import spray.json.JsNull

object CommandProcessing {
  /**
   * A step with variables to apply to the arguments of the collector's invocation of the command.
   */
  case class CollectorCommandStepWithVariables[A](step: CollectorCommandStep[A], variables: Map[String, String] = Map.empty)

  /**
   * Represents the state of a command run for device.
   */
  case class CommandSteps(stepsToExecute: List[CollectorCommandStepWithVariables[_]], stepsResults: List[Try[CollectorParserResult]], dynamicVariables: Map[String, Set[String]], resultConsumer: ActorRef, time: Long, command: CollectorCommand)
}

trait CommandProcessing { this: ActorLogging =>

  /**
   * Aggregates the complete result set for a command and makes the appropriate result message to be sent to client.
   */
  def getResults(device: DeviceInfo, command: CollectorCommand, stepsResults: Seq[Try[CollectorParserResult]], commandStepsSize: List[Long]): CollectionCommandResultMessage = {
    // The step results are combined into one Try. A Failure fails the whole command, and no
    // partial results from the other steps are reported.
    stepsResults.flattenAttempts match {
      case Success(results) =>
        val executionResult = command match {
          case c: CollectorInterrogationCommand =>
            // Tags from all steps are merged in step order, so a later step wins on a duplicate
            // key. For example, Map("a" -> "1") ++ Map("a" -> "2") gives "a" -> "2".
            val combinedTags = results.collect { case interrogationResult: InterrogationParserResult => interrogationResult.tags }.foldLeft(Map[String, String]())( _ ++ _ )
            log.info(s"Command:= '${c.meta.name}' ran as interrogation for device ${device.fullName}, returned Tags:= $combinedTags.")
            InterrogationCommandExecutionResult(combinedTags, commandStepsSize.sum)
            
          case c: CollectorMonitoringCommand =>
            val metrics = results.collect { case parserResult: MonitoringParserResult => parserResult.metrics }.flatten
            
            // Metrics without a real value are dropped from the result and show up only as a count
            // in the error log.
            val (validMetrics, invalidMetrics) = metrics.partition(MetricFilter.hasRealValue)
            if (invalidMetrics.nonEmpty)
              log.error(s"Command '${c.meta.name}' yielded ${invalidMetrics.size} non-real value metrics")
              
            // Metrics without an "im.name" tag are grouped under None and logged with an empty
            // name, e.g. " (3)".
            val metricCounts = validMetrics.groupBy(_.tags.get("im.name")).map {
              case (name, ms) => s"${name.getOrElse("")} (${ms.size})"
            }.mkString(", ")
            
            log.info(s"Command ${c.meta.name} ran as monitoring for device ${device.fullName}, returned ${validMetrics.size} metrics: $metricCounts")
            // Converting to a Set collapses metrics that are equal.
            MonitoringCommandExecutionResult(validMetrics.toSet, commandStepsSize.sum)
            
          case c: CollectorBackupCommand =>
            val contentSet = results.collect { case r: BackupParserResult[_] => r.data }
            log.info(s"Command ${c.meta.name} ran as backup for device ${device.fullName}, result with ${contentSet.size} items")
            BackupCommandExecutionResult(contentSet, commandStepsSize.sum)
        }

        // The command was successful; wrap the result in a success message.
        CollectionCommandSuccess(device, command, executionResult)
      case Failure(reason) =>
        // There was an error with one of the steps we executed.
        // Wrap the error in a failure message.
        reason match {
          // A CollectorFailure is passed on as is; any other Throwable is wrapped with its message
          // and kept as the cause.
          case err: CollectorFailure =>
            CollectionCommandFailure(device, command, CommandFailure(command.meta.name, err))
          case t: Throwable =>
            CollectionCommandFailure(device, command, CommandFailure(command.meta.name, GenericFailure(t.getMessage, Some(t))))
        }
    }
  }

  /**
   * resolve a parser results, substituting the values of variables inside the parser result where they exists
   */
  def resolveParserResult(result: CollectorParserResult, variables: Map[String, String]): Try[CollectorParserResult] = {
    result match {
      case mr: MonitoringParserResult =>
        mr.metrics.map(metric => {
          // Format all the tags
          val ms = metric.tags.map {
            case (k, tagValue) => StringHelper.format(tagValue, variables).map((k, _))
          }

          // A single tag that fails to format fails this metric, and so the whole monitoring
          // result. Only tag values are substituted; metric values are left untouched.
          ms.flattenAttempts.map(_.toMap).map(metric.withTags)
        }).flattenAttempts.map { metrics => MonitoringParserResult(metrics, mr.dynamicVariables) }
      // Results other than monitoring results are returned unchanged.
      case other => Success(other)
    }
  }
}

object MetricFilter {

    /**
     * determine whether this Metric contains a "real" value, meaning: non-NaN and non-infinite in the case of DoubleMetric,
     * or non-null in the case of ComplexMetric
     * 
     * @param metric The metric to check
     * @return true if this metric contains either a non-NaN, non-infinite double or a non-null complex value
     */
    def hasRealValue(metric: Metric): Boolean = metric match {
        case x: DoubleMetric => isRealDoubleNumber(x)
        case x: ComplexMetric => isNonNullJsObject(x)
        // Any other Metric subtype never counts as real, so it is always filtered out.
        case x: Metric => false
    }
    
    private def isRealDoubleNumber(x: DoubleMetric): Boolean = !x.value.isNaN && !x.value.isInfinite
    
    private def isNonNullJsObject(x: ComplexMetric): Boolean = {
        // Both a JVM null and a JSON null are rejected.
        !(x.value == null || x.value == JsNull)
    }
}
