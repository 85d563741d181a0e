package com.daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.collector.commands.parsing.datatree.walk.NodeContext
import com.daldatix.utils.common.TryHelper._
import net.jcazevedo.moultingyaml.YamlValue

import scala.language.postfixOps
import scala.util.Try

/**
 * Compiles DSL of [[NodeContext]].
 *
 * The Yaml DSL of [[NodeContext]] is a map of operators name mapped into their respective definitions (as this is its biggest portion),
 * along with sub-contexts, each labeled with a group name.
 *
 * @tparam A the exact type of DataTreeWalkOperator this context works with.
 */
class NodeContextDslCompiler[A] private[datatree](operatorCompiler: DataTreeWalkOperatorDslCompiler[A],
                                                  rawOperatorsCompiler: DataTreeRawOperatorsDslCompiler) {

  /**
   * @param operatorCompiler the operator compiler to use for each of the operators within the Node context
   */
  def this(operatorCompiler: DataTreeWalkOperatorDslCompiler[A]) = this(operatorCompiler, DataTreeRawOperatorsDslCompiler())

  /**
   * Raw operator parsing runs first; if it fails, that failure is returned and no operator is
   * compiled.
   */
  def compile(yaml: YamlValue, vars: Map[String, String]): Try[NodeContext[A]] = {
    for {
      rawOperators <- rawOperatorsCompiler.compile(yaml, vars)
      context <- toContext(rawOperators, vars)
    } yield context
  }

  /**
   * Both attempts are built eagerly, so nested contexts compile even when an operator fails, and
   * the operator failure is the one reported.
   */
  private def toContext(rawOperators: RawOperatorsNode, vars: Map[String, String]): Try[NodeContext[A]] = {
    // compile all current operators
    val currentOperatorsAttempt = rawOperators.current.map { case (key, yaml) => operatorCompiler.compile(yaml, vars).map(key -> _) } flattenAttempts

    // compile all nested contexts, recursively
    val nestedContextAttempt = rawOperators.nested.map {
      case (groupPath, nestedRawOperators) =>
        // Every nested level recurses with the same vars, so variables are not scoped per group.
        toContext(nestedRawOperators, vars).map(groupPath -> _)
    } flattenAttempts

    for {
      current <- currentOperatorsAttempt
      nested <- nestedContextAttempt
    } yield NodeContext[A](current.toMap, nested.toMap)
  }


}
