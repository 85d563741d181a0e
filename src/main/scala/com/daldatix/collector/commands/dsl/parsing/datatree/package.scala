/*
 * Holds reserved YAML keys, each beginning with an underscore, visible only within the datatree
 * DSL compilers.
 */
package com.daldatix.collector.commands.dsl.parsing

package object datatree {

  private[datatree] val KEYWORD_VALUE_DOUBLE: String = "_value.double"

  private[datatree] val KEYWORD_VALUE_COMPLEX: String = "_value.complex"

  private[datatree] val KEYWORD_TAGS: String = "_tags"

  private[datatree] val KEYWORD_DYNAMIC_VARIABLES: String = "_dynamic"

}
