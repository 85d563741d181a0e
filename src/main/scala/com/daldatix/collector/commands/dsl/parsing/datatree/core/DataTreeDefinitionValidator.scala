/*
 * Checks a parsed data tree definition, made of a node context tree and a row transformation map,
 * against key rules set per instance, and returns a Try holding the first failure found. validate
 * chains the checks through Try, so each check runs only when all earlier ones succeeded. The key
 * checks share collectKeys, which gathers matching keys from the context, recursing into child
 * contexts, and from the transformation map's keys. Key types are Class objects matched with
 * isInstance, so subclasses of a listed type count as that type.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree.core

import com.daldatix.collector.commands.dsl.parsing.datatree.core.DataTreeDefinitionValidator.{KEY_TYPE, VALIDATION_RESULT}
import com.daldatix.collector.commands.dsl.parsing.datatree.transformer.DataTreeRowTransformationMapDslCompiler.TRANSFORM_KEYWORD
import com.daldatix.collector.commands.parsing.datatree.transformer.DataTreeRowTransformer.RowTransformationMap
import com.daldatix.collector.commands.parsing.datatree.walk.NodeContext
import com.daldatix.collector.commands.parsing.datatree.{RowKey, TemporaryVariableKey}
import com.daldatix.collector.GenericFailure

import scala.util.{Failure, Success, Try}

/**
 * Validates a data tree DSL definition (node context and row transformation)
 */
class DataTreeDefinitionValidator(
    subContextAllowed: Boolean,
    mustHaveKeys: Set[KEY_TYPE],
    conflictingKeyTypes: Set[KEY_TYPE] = Set(),
    additionalValidKeys: Set[KEY_TYPE] = Set()
  ) {

  /**
   * The order sets which error is reported: an empty context fails on its missing operators before
   * the must-have check can report missing keys, and temporary keys in the transformation are
   * reported before the allowed-key check would see them.
   */
  def validate(context: NodeContext[_], transformation: RowTransformationMap): VALIDATION_RESULT = {
    for {
      _ <- validateContextNotEmpty(context)
      _ <- validateSubContexts(context)
      _ <- validateNoTempInTransformation(transformation)
      _ <- validateOnlyAllowedKeys(context, transformation)
      _ <- validateMustHaveKeys(context, transformation)
      _ <- validateConflictingKeys(context, transformation)
    } yield {}
  }

  private def validateContextNotEmpty(context: NodeContext[_]): VALIDATION_RESULT = {
    if (context.rowKeyToOperator.isEmpty && context.childrenPathToContext.isEmpty)
      Failure(GenericFailure("No traversal operators were defined"))
    else
      Success()
  }

  private def validateSubContexts(context: NodeContext[_]): VALIDATION_RESULT = {
    if (!subContextAllowed && context.childrenPathToContext.nonEmpty)
      Failure(GenericFailure(s"No groups are allowed, found: ${context.childrenPathToContext.keySet}"))
    else
      Success()
  }

  private def validateNoTempInTransformation(transformation: RowTransformationMap): VALIDATION_RESULT = {
    if (transformation.keySet.exists(_.isInstanceOf[TemporaryVariableKey]))
      Failure(GenericFailure(s"Found temporary variables in '$TRANSFORM_KEYWORD' section"))
    else
      Success()
  }

  private def validateOnlyAllowedKeys(context: NodeContext[_], transformation: RowTransformationMap): VALIDATION_RESULT = {
    // TemporaryVariableKey is always allowed here because temporary keys may appear in the
    // context; validateNoTempInTransformation has already rejected them in the transformation.
    val allowedKeyTypes = Set(classOf[TemporaryVariableKey]) ++ mustHaveKeys ++ conflictingKeyTypes ++ additionalValidKeys

    // Starts at true and stays true only while no allowed type matches, so a key is rejected only
    // when it is an instance of none of the allowed types.
    def isNotAllowed(key: RowKey) = allowedKeyTypes.foldLeft(true) {
      case (isNotAllowed, allowedType) => isNotAllowed && !allowedType.isInstance(key)
    }

    val notAllowedKeys = collectKeys(context, transformation, isNotAllowed)

    if (notAllowedKeys.nonEmpty)
      Failure(GenericFailure(s"Found non-allowed keys: $notAllowedKeys"))
    else
      Success()
  }

  private def validateMustHaveKeys(context: NodeContext[_], transformation: RowTransformationMap): VALIDATION_RESULT = {
    // True as soon as any must-have type matches; with an empty mustHaveKeys nothing matches, so
    // every definition fails this check.
    def isMustHave(key: RowKey) = mustHaveKeys.foldLeft(false)(_ || _.isInstance(key))

    if (collectKeys(context, transformation, isMustHave).isEmpty)
      Failure(GenericFailure(s"Couldn't find any key of the following types: $mustHaveKeys"))
    else
      Success()
  }

  private def validateConflictingKeys(context: NodeContext[_], transformation: RowTransformationMap): VALIDATION_RESULT = {
    val typeToKeys = conflictingKeyTypes.map { keyType =>
      val keysOfType = collectKeys(context, transformation, keyType.isInstance)
      keyType -> keysOfType
    }.toMap[KEY_TYPE, Seq[RowKey]]

    // Types with no keys are dropped, so only types actually present remain.
    val existingTypeToKeys = typeToKeys.filter(_._2.nonEmpty)

    // With conflicting types A and B, keys of only A leave one entry and pass, while keys of both
    // leave two entries and fail.
    if (existingTypeToKeys.size > 1)
      Failure(GenericFailure(s"Found conflicting keys: $existingTypeToKeys"))
    else
      Success()
  }

  private def collectKeys(context: NodeContext[_], transformation: RowTransformationMap, shouldCollect: (RowKey => Boolean)): Seq[RowKey] = {
      collectKeys(context, shouldCollect) ++ transformation.keySet.filter(shouldCollect)
  }

  /**
   * Depth first: this context's own keys come before those of its children, in the order of
   * childrenPathToContext.values.
   */
  private def collectKeys(context: NodeContext[_], shouldCollect: (RowKey => Boolean)): Seq[RowKey] = {
    context.rowKeyToOperator.keySet.filter(shouldCollect).toSeq ++
      context.childrenPathToContext.values.foldLeft(Seq[RowKey]()) {
        case (total, subContext) => total ++ collectKeys(subContext, shouldCollect)
      }
  }
}

object DataTreeDefinitionValidator {
  /**
   * Success holding unit means the definition passed every check.
   */
  type VALIDATION_RESULT = Try[Unit]
  type KEY_TYPE = Class[_ <: RowKey]
}
