/*
 * Compiles the "_dynamic_vars" section of a command's YAML into a
 * DataTreeDynamicVariablesDefinition, which pairs the walk operators keyed by row key with a row
 * transformation map. The context compiler runs first, and its keys feed the transformation
 * compiler. The validator then checks both results. A missing section yields Success(None), and a
 * section that is not a map fails.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.core

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.dsl.parsing.datatree.NodeContextDslCompiler
import com.daldatix.collector.commands.dsl.parsing.datatree.core.DataTreeDynamicVariablesDefinitionCompiler._
import com.daldatix.collector.commands.dsl.parsing.datatree.transformer.DataTreeRowTransformationMapDslCompiler
import com.daldatix.collector.commands.parsing.datatree.{DynamicVariableKey, RowKey}
import com.daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.collector.commands.parsing.datatree.walk.DataTreeWalkOperator
import com.daldatix.collector.helpers.YamlHelper._
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Success, Try}

class DataTreeDynamicVariablesDefinitionCompiler[Node] private[core] (
  contextCompiler: NodeContextDslCompiler[Node],
  transformationCompiler: DataTreeRowTransformationMapDslCompiler,
  definitionValidator: DataTreeDefinitionValidator) {

  /**
   * Public constructor that fixes the validator: sub-contexts are rejected, and keys of type
   * DynamicVariableKey are required.
   */
  def this(contextCompiler: NodeContextDslCompiler[Node], transformationCompiler: DataTreeRowTransformationMapDslCompiler) = {
    this(
      contextCompiler,
      transformationCompiler,
      new DataTreeDefinitionValidator(subContextAllowed = false, mustHaveKeys = Set(classOf[DynamicVariableKey])))
  }

  def compile(commandName: String,
              yaml: YamlValue,
              vars: Map[String, String],
              precedingDynamicVariables: Set[String]): Try[Option[DataTreeDynamicVariablesDefinition[Node]]] =
    getYamlValue(yaml, KEYWORD_DYNAMIC_VARIABLES_SECTION) match {
      case Some(dv: YamlObject) =>
        for {
          context <- contextCompiler.compile(dv, vars)
          // Transformations may refer to variables from preceding sections, wrapped as
          // DynamicVariableKey, and to keys produced by this section's walk operators.
          transformationMap <- transformationCompiler.compile(
            commandName, dv, vars,
            precedingDynamicVariables.map(DynamicVariableKey) ++ context.rowKeyToOperator.keySet)
          // Runs only after both compilations succeed; the first Failure in this for-comprehension
          // ends it and is returned unchanged.
          _ <- definitionValidator.validate(context, transformationMap)
        } yield Some(
          DataTreeDynamicVariablesDefinition(
            context.rowKeyToOperator,
            transformationMap))

      case Some(_) =>
        Failure(GenericFailure(s"'$KEYWORD_DYNAMIC_VARIABLES_SECTION' section is not in key-value format"))
      // An absent section is not an error; the command simply defines no dynamic variables.
      case None => Success(None)
    }
}

object DataTreeDynamicVariablesDefinitionCompiler {
  private[core] val KEYWORD_DYNAMIC_VARIABLES_SECTION = "_dynamic_vars"
}

case class DataTreeDynamicVariablesDefinition[Node](walkMap: Map[RowKey, DataTreeWalkOperator[Node]], transformationMap: RowTransformationMap) {
  /**
   * Set union, so a key present in both maps appears once.
   */
  def allKeys: Set[RowKey] = walkMap.keySet ++ transformationMap.keySet
}
