/*
 * Aliases the row shapes: a Row maps keys to strings; a RowSet holds distinct rows.
 */
package com.daldatix.collector.commands.parsing

package object datatree {
	type Row = Map[RowKey, String]
	/**
	 * Identical rows collapse into one entry.
	 */
	type RowSet = Set[Row]
}
