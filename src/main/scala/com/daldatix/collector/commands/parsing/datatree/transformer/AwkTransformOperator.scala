package com.daldatix.collector.commands.parsing.datatree.transformer

import com.daldatix.collector.commands.parsing.awk.CollectorAwkRunner
import com.daldatix.collector.commands.parsing.datatree.Row

import scala.util.Try

case class AwkTransformOperator(runner: CollectorAwkRunner) extends DataTreeRowTransformOperator {
	/**
		* Run this transformer's awk script on the current row.
		*
		* @param row the row to run on
		*/
	override def eval(row: Row, time: Long): Try[String] = {
		// prepare the variables to inject
		val awkVariables = row.map { case (key, value) => key.toAwkVariable -> value }
		// Row values reach awk only as injected variables. Leading and trailing whitespace,
		// including newlines, is trimmed from the output.
		runner.run(" ", awkVariables, time).map(_.raw.trim)
	}
}
