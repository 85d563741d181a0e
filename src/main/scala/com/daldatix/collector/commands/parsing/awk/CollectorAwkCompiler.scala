/*
 * Compiles AWK scripts with Jawk into CollectorAwkRunner instances, prepending a fixed header to
 * each script and registering two extensions keyed by their keywords. One extension gets the
 * allowed variables, and the other gets a mutable set of dynamic output variable names. That set
 * is copied into the runner after compilation. Any failure is wrapped in GenericFailure, and
 * compiler resources are cleared after each compile call.
 */
package com.daldatix.collector.commands.parsing.awk

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.GlobalVariablesNames
import com.daldatix.collector.commands.parsing.awk.CollectorAwkCompiler.BUILTIN_AVAILABLE_VARIABLES
import com.daldatix.collector.commands.parsing.awk.extension.{DynamicVariableJawkExtension, DaldatixVarsJawkExtension}
import org.jawk.ext.JawkExtension
import org.jawk.backend.AwkCompilerImpl

import scala.collection.mutable
import scala.util.{Failure, Try}
import scala.collection.JavaConverters._

class CollectorAwkCompiler(awkHeader: String, awkCompiler: AwkCompilerImpl) {

  /**
   * Compiles the given Awk code to an executable. In case of an error, the exception will be wrapped
   * as a sub exception of [[GenericFailure]].
   */
  def compile(scriptName: String, awkCode: String, availableVariables: Set[DaldatixAwkVariableKey]): Try[CollectorAwkRunner] = {
    val toReturn = Try {
      // The credentials API key variable is always allowed in addition to the caller's keys.
      val allAvailableVariables = BUILTIN_AVAILABLE_VARIABLES ++ availableVariables
      val outputDynamicVariables = mutable.Set.empty[String]

      val additionalExtensions = createAdditionalExtensions(allAvailableVariables, outputDynamicVariables)
      // The header is prepended, so its code comes before the script text.
      val awkScriptClass = awkCompiler.compile(toClassName(scriptName), awkHeader + awkCode, additionalExtensions.asJava)
      // The set is copied only after compilation, so the runner gets whatever the extension added
      // by then.
      new CollectorAwkRunner(awkScriptClass, outputDynamicVariables.toSet)
    } recoverWith {
      case e: Throwable => Failure(new GenericFailure(s"Failed to compile AWK code of command '$scriptName'. Code:\n$awkCode", Some(e)))
    }

    // This runs whether compilation succeeded or returned a Failure.
    awkCompiler.clearResources()

    toReturn
  }

  private def toClassName(string: String): String = {
    // For example, "my-SCRIPT" becomes "MyScript". An empty segment, such as from a doubled
    // hyphen, throws inside the Try, and compile returns a Failure.
    string.split("-").map(s => s.charAt(0).toUpper + s.substring(1).toLowerCase).mkString
  }

  private def createAdditionalExtensions(
    availableVariables: Set[DaldatixAwkVariableKey],
    outputDynamicVariables: mutable.Set[String]): Map[String, JawkExtension] = {

    def mapFromKeywords(extension: JawkExtension): Map[String, JawkExtension] =
      extension.extensionKeywords.map(keyword => keyword -> extension).toMap

    val dynamicVariablesExtension = new DynamicVariableJawkExtension(outputDynamicVariables)
    val variablesExtension = new DaldatixVarsJawkExtension(availableVariables)

    // We potentially override other extensions if the keyword is the same
    mapFromKeywords(dynamicVariablesExtension) ++ mapFromKeywords(variablesExtension)
  }
}

object CollectorAwkCompiler {
  private val BUILTIN_AVAILABLE_VARIABLES: Set[DynamicVariableKey] = {
    Set(new DynamicVariableKey(s"${GlobalVariablesNames.CREDENTIALS_PREFIX}.${GlobalVariablesNames.API_KEY_TAG}"))
  }
}
