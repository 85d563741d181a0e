/*
 * Compiles a YAML command definition and its variables into an interrogation made of three parts:
 * a walk map of row keys to tree-walk operators, a row transformation map, and a dynamic-variables
 * definition. The public compile chains these steps in a Try for-comprehension, so the first
 * Failure stops every later step. The walk map and the transformation map are validated together,
 * but only when at least one of them is non-empty. The result fails only when neither the
 * interrogation nor the dynamic variables are defined.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.core

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.dsl.parsing.datatree.NodeContextDslCompiler
import com.daldatix.collector.commands.dsl.parsing.datatree.transformer.DataTreeRowTransformationMapDslCompiler
import com.daldatix.collector.commands.parsing.datatree.{DynamicVariableKey, RowKey, TagKey}
import com.daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.collector.commands.parsing.datatree.walk.{DataTreeWalkOperator, NodeContext}
import net.jcazevedo.moultingyaml.YamlValue

import scala.util.{Failure, Success, Try}

/**
  * Compiles a data tree interrogation DSL into a compiled DSL
  */
class DataTreeInterrogationDslCompiler[Node] private[core](contextCompiler: NodeContextDslCompiler[Node],
                                                           transformationCompiler: DataTreeRowTransformationMapDslCompiler,
                                                           dynamicVariablesCompiler: DataTreeDynamicVariablesDefinitionCompiler[Node],
                                                           definitionValidator: DataTreeDefinitionValidator) {
  def this(contextCompiler: NodeContextDslCompiler[Node],
           transformationCompiler: DataTreeRowTransformationMapDslCompiler,
           dynamicVariablesCompiler: DataTreeDynamicVariablesDefinitionCompiler[Node]) {
    // The public constructor builds its own validator, passing subContextAllowed = false and a set
    // that holds only TagKey's class.
    this(contextCompiler, transformationCompiler, dynamicVariablesCompiler, new DataTreeDefinitionValidator(subContextAllowed = false, Set(classOf[TagKey])))
  }

  def compile(commandName: String,
              yaml: YamlValue,
              vars: Map[String, String],
              precedingDynamicVariables: Set[String]): Try[CompiledDataTreeInterrogationDsl[Node]] = {
    for {
      context <- contextCompiler.compile(yaml, vars)
      // The transformation compiler receives every key a transformation may refer to. For example,
      // preceding variables {"host"} and context row keys {k1} become {DynamicVariableKey("host"),
      // k1}.
      transformationMap <- transformationCompiler.compile(commandName,
        yaml,
        vars,
        precedingDynamicVariables.map(DynamicVariableKey) ++ context.rowKeyToOperator.keySet)
      interrogationDefinition <- compileDefinition(context, transformationMap)
      // Dynamic variables are read from the same YAML and do not depend on the interrogation part,
      // but they are compiled only after compileDefinition succeeds.
      dynamicVariablesDefinition <- dynamicVariablesCompiler.compile(commandName, yaml, vars, precedingDynamicVariables)
      // A command with neither part passes every step above but fails at this call.
      result <- compile(interrogationDefinition, dynamicVariablesDefinition)
    } yield result
  }

  private def compileDefinition(context: NodeContext[Node],
                                transformationMap: RowTransformationMap): Try[Option[DataTreeInterrogationDefinition[Node]]] = {
    // Two empty maps produce Success(None) without calling the validator. If either map is
    // non-empty, both are validated.
    if (context.rowKeyToOperator.isEmpty && transformationMap.isEmpty) {
      Success(None)
    } else {
      // A validation Failure is returned unchanged. The validator's success value is discarded.
      definitionValidator.validate(context, transformationMap)
        .map { _ =>
          Some(DataTreeInterrogationDefinition(
            walkMap = context.rowKeyToOperator,
            transformationMap = transformationMap)
          )
        }
    }
  }

  private def compile(interrogationDefinition: Option[DataTreeInterrogationDefinition[Node]],
                      dynamicVariablesDefinition: Option[DataTreeDynamicVariablesDefinition[Node]]): Try[CompiledDataTreeInterrogationDsl[Node]] = {
    // Either part alone is enough to succeed.
    if (interrogationDefinition.isEmpty && dynamicVariablesDefinition.isEmpty) {
      Failure(GenericFailure("No interrogation nor dynamic variables were defined"))
    } else {
      Success(CompiledDataTreeInterrogationDsl(
        interrogationDefinition = interrogationDefinition,
        dynamicVariablesDefinition = dynamicVariablesDefinition)
      )
    }
  }
}

/**
 * Either field may be None, but the compile method above never builds one where both are None.
 */
case class CompiledDataTreeInterrogationDsl[Node](interrogationDefinition: Option[DataTreeInterrogationDefinition[Node]],
                                                  dynamicVariablesDefinition: Option[DataTreeDynamicVariablesDefinition[Node]])

case class DataTreeInterrogationDefinition[Node](walkMap: Map[RowKey, DataTreeWalkOperator[Node]],
                                                 transformationMap: RowTransformationMap)
