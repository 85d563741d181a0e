package com.daldatix.collector.commands.parsing.datatree.transformer

import com.daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.collector.commands.parsing.datatree.{Row, RowKey}

import scala.util.Try
import com.daldatix.utils.common.TryHelper._

// computes a new value for a single row key, based on the whole row
trait DataTreeRowTransformOperator {
	def eval(row: Row, time: Long): Try[String]
}

object DataTreeRowTransformer {
	type RowTransformationMap = Map[RowKey, DataTreeRowTransformOperator]
}

class DataTreeRowTransformer() {
	def transform(row: Row, transformationMap: RowTransformationMap, time: Long): Try[Row] = {
		val keyToTransformedAttempt = transformationMap.map { case (key, operator) =>
			// Every operator evaluates the original row, so one operator never sees a value
			// computed by another.
			operator.eval(row, time).map(transformed => {
				key -> transformed
			})
		}
		
		// combine attempts. if any of them failed, fail the entire thing
		val keyToTransformedTry: Try[Iterable[(RowKey, String)]] = keyToTransformedAttempt.flattenAttempts
		
		keyToTransformedTry.map(keyToTransformed => {
			// Transformed values replace existing keys or add new ones. Keys without an operator
			// keep their original value.
			keyToTransformed.foldLeft(row) { case (updatedRow, (key, transformed)) =>
				updatedRow.updated(key, transformed)
			}
		})
	}
}
