/*
 * Tightened operators tree: one uncompiled operator YAML per row key, plus named child groups.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.collector.commands.parsing.datatree._
import net.jcazevedo.moultingyaml._

case class RawOperatorsNode(current: Map[RowKey, YamlValue], nested: Map[String, RawOperatorsNode])
