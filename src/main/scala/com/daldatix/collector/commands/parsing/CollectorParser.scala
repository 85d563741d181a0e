package com.daldatix.collector.commands.parsing

import com.daldatix.apidata.metrics.Metric

import scala.util.Try

/**
  * Parses the output of a step's remote operation.
  *
  * @tparam A the output type of the remote operation
  */
trait CollectorParser[A] {
  def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[CollectorParserResult]

  /**
    * Names of the dynamic variables the parser yields, which the next step may use.
    */
  def parsedVariablesKeys: Set[String]
}

trait MonitoringParser[A] extends CollectorParser[A] {
  override def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[MonitoringParserResult]
}

trait InterrogationParser[A] extends CollectorParser[A] {
  override def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[InterrogationParserResult]
}

trait BackupParser[A] extends CollectorParser[A] {
  override def parse(data: A, time: Long, dynamicVariables: Map[String, String]): Try[BackupParserResult[A]]
}

/**
  * What a parser yields; the dynamic variables map each name to all the values found for it.
  */
sealed trait CollectorParserResult {
  def dynamicVariables: Map[String, Set[String]]
}

case class MonitoringParserResult(metrics: Set[Metric], dynamicVariables: Map[String, Set[String]]) extends CollectorParserResult

case class InterrogationParserResult(tags: Map[String, String], dynamicVariables: Map[String, Set[String]]) extends CollectorParserResult

/**
  * A backup keeps the data itself and yields no dynamic variables.
  */
case class BackupParserResult[A](data: A) extends CollectorParserResult {
  override def dynamicVariables: Map[String, Set[String]] = Map.empty
}
