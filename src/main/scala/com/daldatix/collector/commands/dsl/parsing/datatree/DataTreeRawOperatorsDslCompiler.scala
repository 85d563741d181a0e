/*
 * Compiles an operators YAML section into a RawOperatorsNode tree. Each row key is compiled, but
 * its operator YAML is kept uncompiled. Each configured keyword's section goes through its
 * DataTreeRowKeyCompiler, and the '_groups' section is compiled recursively into named child
 * nodes. This first gives a loose tree that may hold several YAML nodes per key. That tree must
 * pass a check that no row key occurs twice anywhere, and only then is it tightened to one node
 * per key.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.dsl.parsing.datatree.DataTreeRawOperatorsDslCompiler._
import com.daldatix.collector.commands.parsing.datatree._
import com.daldatix.collector.helpers.YamlHelper
import com.daldatix.utils.common.StringHelper
import com.daldatix.utils.common.TryHelper._
import net.jcazevedo.moultingyaml._

import scala.util.{Failure, Success, Try}

/**
  * This compiler doesn't fully compile the operators: it doesn't compile the inner operators section of each row key.
  * Instead, it only extracts that section as a YamlValue, to be further digested by an external compiler.
  *
  * This compiler does, though, compile the row-key itself.
  * Notice that there are two row-key styles:
  *
  * >the keyword only - a single row-key per keyword (e.g. the double value keyword).
  *
  * >the keyword prefix - the keyword is a prefix of several row-keys (e.g. the tags keyword).
  *
  */
class DataTreeRawOperatorsDslCompiler(keywordToRowKeyCompiler: Map[String, DataTreeRowKeyCompiler]) {

  /**
   * The order matters: tightening keeps only the head of each key's set, so it may only run after
   * validation has shown every key occurs once.
   */
  def compile(yaml: YamlValue, vars: Map[String, String]): Try[RawOperatorsNode] = {
    compileOperatorsLoosely(yaml, vars).flatMap(looseOperators => {
      validateNoDuplications(looseOperators).map(_ => {
        tightenOperators(looseOperators)
      })
    })
  }

  private def compileOperatorsLoosely(yaml: YamlValue, vars: Map[String, String]): Try[LooseRawOperatorsNode] = {
    compileTopLevelOperators(yaml).flatMap(topLevelOperators => {
      compileNestedNodes(yaml, vars).map(nested => {
        LooseRawOperatorsNode(topLevelOperators, nested)
      })
    })
  }

  /**
   * Looks up each keyword of keywordToRowKeyCompiler in this node only. A missing keyword
   * contributes no keys, and a compiler failure is wrapped with the keyword's name.
   */
  private def compileTopLevelOperators(yaml: YamlValue): Try[Map[RowKey, Set[YamlValue]]] = {
    def compileNodes = {
      keywordToRowKeyCompiler.map { case (keyword, rowKeyCompiler) =>
        YamlHelper.getYamlValue(yaml, keyword) match {
          case Some(node) =>
            rowKeyCompiler.compile(node).recoverWith { case e =>
              Failure(GenericFailure(s"Failed to compile operators in '$keyword' section", cause = Some(e)))
            }

          case None => Success(Map[RowKey, YamlValue]())
        }
      }
    }

    // Groups the nodes of all keywords by row key
    def reduceMaps(keyToNodeMaps: Iterable[Map[RowKey, YamlValue]]) = {
      // E.g. {k -> a} from one keyword and {k -> b} from another fold to {k -> Set(a, b)}, which
      // validation later rejects.
      keyToNodeMaps.foldLeft(Map[RowKey, Set[YamlValue]]())((keyToNodes, keyToNode) => {
        keyToNodes ++ keyToNode.map { case (key, node) =>
          key -> (keyToNodes.getOrElse(key, Set()) + node)
        }
      })
    }

    compileNodes.flattenAttempts().map(reduceMaps)
  }

  /**
   * Each entry under '_groups' needs a string key, which is formatted with vars to give the group
   * path, and its value is compiled as a full operators node. A groups value that isn't a mapping
   * fails, while a missing groups section gives no children.
   */
  private def compileNestedNodes(yaml: YamlValue, vars: Map[String, String]): Try[Map[String, LooseRawOperatorsNode]] = {
    YamlHelper.getYamlValue(yaml, KEYWORD_GROUP) match {
      case Some(groups: YamlObject) =>
        val entryAttempts = groups.fields.map { case (yamlKey, groupYaml) =>
          yamlKey match {
            case YamlString(groupPath) =>
              for {
                group <- compileOperatorsLoosely(groupYaml, vars)
                formattedGroupPath <- StringHelper.format(groupPath, vars)
              } yield (formattedGroupPath, group)

            case _ => Failure(GenericFailure(s"The following group doesn't have a string key: $yamlKey -> $groupYaml"))
          }
        }

        entryAttempts.flattenAttempts().map(_.toMap)

      case None => Success(Map())
      case _ => Failure(GenericFailure("Groups section isn't in a key/value format"))
    }
  }

  private def validateNoDuplications(looseOperators: LooseRawOperatorsNode) = {
    // Counts span the whole tree, so the same row key at the top level and inside a group, or in
    // two groups, counts as a duplication. Only one offending key is named.
    val keysCount = countKeysRecursively(looseOperators)
    val duplicateKeys = keysCount.filter { case (key, count) => count > 1 }.keys
    if (duplicateKeys.nonEmpty) {
      Failure(GenericFailure(s"The key ${duplicateKeys.head} appears more than once"))
    } else {
      Success(())
    }
  }

  private def countKeysRecursively(looseOperators: LooseRawOperatorsNode): Map[RowKey, Int] = {
    val keyToCount = looseOperators.current.mapValues(_.size)
    val nestedKeyToCounts = looseOperators.nested.values.map(countKeysRecursively)
    // Sums per-key counts over all levels, e.g. 1 at this level plus 1 in a nested group gives 2.
    nestedKeyToCounts.foldLeft(keyToCount)((totalCount, nextCount) => {
      totalCount ++ nextCount.map { case (key, count) =>
        key -> (count + totalCount.getOrElse(key, 0))
      }
    })
  }

  private def tightenOperators(looseOperators: LooseRawOperatorsNode): RawOperatorsNode = {
    // view.force turns the lazy mapValues views into strict maps, so _.head and the recursion run
    // once here rather than on each lookup.
    RawOperatorsNode(
      looseOperators.current.mapValues(_.head).view.force,
      looseOperators.nested.mapValues(tightenOperators).view.force)
  }

}

object DataTreeRawOperatorsDslCompiler {
  def apply(): DataTreeRawOperatorsDslCompiler = new DataTreeRawOperatorsDslCompiler(
    Map(
      KEYWORD_VALUE_DOUBLE -> new SingleDataTreeRowKeyCompiler(DoubleValueKey),
      KEYWORD_VALUE_COMPLEX -> new MultipleDataTreeRowKeyCompiler(ComplexValueKey),
      KEYWORD_TAGS -> new MultipleDataTreeRowKeyCompiler(TagKey),
      KEYWORD_TEMP_VARIABLES -> new MultipleDataTreeRowKeyCompiler(TemporaryVariableKey),
      KEYWORD_DYNAMIC_VARIABLES -> new MultipleDataTreeRowKeyCompiler(DynamicVariableKey)))

  private[datatree] val KEYWORD_GROUP = "_groups"
  private val KEYWORD_TEMP_VARIABLES = "_temp"

  /**
   * Like RawOperatorsNode, but keeps a set of YAML nodes per row key so that keys produced by
   * several keywords can be counted before one is chosen.
   */
  private case class LooseRawOperatorsNode(current: Map[RowKey, Set[YamlValue]], nested: Map[String, LooseRawOperatorsNode])
}
