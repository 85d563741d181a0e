package com.daldatix.collector.commands.parsing.datatree.types

import scala.util.Try

/**
  * The sum of numeric texts, e.g. "1", "2.5" give "3.5"; no value at all when one of them isn't a number.
  */
object NumericSum {
  def apply(values: Seq[String]): Set[String] = Try(values.map(v => BigDecimal(v.trim)).sum.toString).toOption.toSet
}
