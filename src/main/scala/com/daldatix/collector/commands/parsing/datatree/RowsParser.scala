package com.daldatix.collector.commands.parsing.datatree

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer
import com.daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.collector.commands.parsing.datatree.walk.{DataTreeWalker, NodeContext}

import scala.util.{Failure, Try}
import com.daldatix.utils.common.TryHelper._

class RowsParser[Node](walker: DataTreeWalker[Node], transformer: DataTreeRowTransformer) {
	
	def parse(node: Node, context: NodeContext[Node], transformationMap: RowTransformationMap, dynamicVariables: Map[String, String], time: Long): Try[RowSet] = {
		// RowSet is a Set, so identical rows from the walk, and rows that become identical after
		// transformation, appear only once in the result.
		val rows: RowSet = walker.walk(node, context)
		
		val rowFormatDynamicVars: Row = dynamicVariables.map { case (key, value) => (DynamicVariableKey(key), value) }
		
		// transform each row...
		val transformationAttempts: Set[Try[Row]] = rows.map(row => {
			// row variables must not overwrite dynamic variables already provided
			val duplicatesDynamicVars = rowFormatDynamicVars.keySet & row.keySet
			// Output rows keep the dynamic variable entries, because the transformer builds on the
			// merged row.
			if (duplicatesDynamicVars.isEmpty) {
				// dynamic variables can be used as part of the row transformation process, if needed
				transformer.transform(rowFormatDynamicVars ++ row, transformationMap, time)
			} else {
				// A single clashing row fails the whole parse.
				Failure(GenericFailure(s"Duplicate dynamic variable names: ${duplicatesDynamicVars.mkString(", ")}"))
			}
		})
		
		// combine attempts. if any failed, fail the entire thing
		transformationAttempts.flattenAttempts
	}
}
