package com.daldatix.collector.commands.dsl.parsing.awk.upgrader

import java.io.{File, FileInputStream, PrintWriter}

import com.daldatix.collector.commands.dsl.parsing.awk.upgrader.AwkDslUpgraderV1._
import com.daldatix.collector.commands.parsing.awk.extension.DaldatixVarsJawkExtension._
import com.typesafe.scalalogging.StrictLogging

import scala.io.Source
import scala.util.Try
import scala.util.control.NonFatal
import scala.util.matching.Regex

/**
  * Upgrades the V1 DSL of AWK commands.
  * The main differences are related to the daldatix vars extension functions and variables.
  *
  * Upgrade affects:
  * - AWK files having .ind suffix
  */
class AwkDslUpgraderV1 extends StrictLogging {
  /**
    * Performs the upgrade.
    *
    * @param source : Source script file / directory
    * @param destination : Path to upgraded script file / directory
    * @param allowOverride : Whether to allow override of given destination
    *
    * @return True iff upgrade happened successfully
    */
  def upgrade(source: File, destination: File, allowOverride: Boolean): Boolean = {
    if (!destination.isFile && (!destination.isDirectory || !source.isFile)) {
      safelyUpgrade(source, destination, allowOverride)
    }
    else if (allowOverride) {
      if (destination.delete()) {
        safelyUpgrade(source, destination, allowOverride)
      }
      else {
        logger.error(s"Failed to delete file / directory: $destination")
        false
      }
    }
    else {
      logger.error(s"File/directory already exists and override is not allowed: $destination")
      false
    }
  }

  /**
    * Attempts to upgrade the given command DSL.
    */
  def upgradeCommand(dsl: String): String = {
    // Phase 1: Replace daldatix vars variable name parts which are illegal variable names in JAWK.
    // The objective is that we later can know for sure for the new call format which parts are legal variable names
    val withLegalVariables = ILLEGAL_VARIABLE_NAME_REGEX.replaceAllIn(dsl, m => {
      m match {
        case ILLEGAL_VARIABLE_NAME_REGEX(prefix, variableName, suffixes @ _*) =>
          // Rename the variable by appending "_new", so it no longer collides with the new keyword
          val suffix = suffixes.mkString("")
          s"$prefix${variableName}_new$suffix"
      }
    })

    // Phase 2: Replace calls to keywords
    CALL_VARIABLE_REGEX.replaceAllIn(withLegalVariables, m => {
      m match {
        case CALL_VARIABLE_REGEX(openQuotes, oldKeyword, variableName, closeQuotes) =>
          // Replace seamlessly
          val newKeyword = KEYWORD_OLD_TO_NEW(oldKeyword)
          val quotedVariableName = if (variableName.isEmpty) "" else s""""$variableName""""
          val replacement = s"$newKeyword($quotedVariableName)"
          if (openQuotes.nonEmpty && closeQuotes.nonEmpty) {
            replacement
          }
          else {
            s"$openQuotes$replacement$closeQuotes"
          }
      }
    })
  }

  private def safelyUpgrade(source: File, destination: File, allowOverride: Boolean): Boolean = {
    if (source.isDirectory) {
      val destinationExisted = destination.exists()
      destination.mkdirs()
      val upgradedScript = source.listFiles().foldLeft(false)((upgradedScript, child) => {
        upgrade(child, destination.toPath.resolve(child.getName).toFile, allowOverride) || upgradedScript
      })
      if (!destinationExisted && !upgradedScript) {
        // Avoid empty directories
        destination.delete()
      }

      upgradedScript
    }
    else {
      if (!source.getName.endsWith(".ind")) {
        // Ignore this file
        false
      }
      else {
        upgradeScript(source, destination)
      }
    }
  }

  private def upgradeScript(source: File, destination: File): Boolean = {
    logger.info(s"Replacing ${source.getPath}")

    var input: FileInputStream = null
    var printer: PrintWriter = null
    try {
      input = new FileInputStream(source)
      val text = Source.fromInputStream(input, "utf-8").mkString
      val newText = upgradeCommand(text)
      printer = new PrintWriter(destination, "utf-8")
      printer.print(newText)
      true
    }
    catch {
      case NonFatal(e) =>
        logger.error(s"Failed to replace AWK code in '${source.getPath}'", e)
        false
    }
    finally {
      if (input != null) {
        Try(input.close())
      }
      if (printer != null) {
        Try(printer.close())
      }
    }
  }
}

object AwkDslUpgraderV1 {

  private val KEYWORD_OLD_TO_NEW: Map[String, String] = Map(
    "temp" -> KEYWORD_TEMP,
    "double" -> KEYWORD_DOUBLE,
    "dynamic" -> KEYWORD_DYNAMIC,
    "complex" -> KEYWORD_COMPLEX,
    "tag" -> KEYWORD_TAG
  )

  private val ILLEGAL_VARIABLE_NAME_REGEX: Regex = {
    // Phase 1: detect cases where one of the variable types (temp, double, etc') is a part of a longer variable name
    // Look for the variable names but avoid changing the call format (i.e. the prefix and suffix should not contain ${ )
    val newKeywordRegexPart = s"(${KEYWORD_OLD_TO_NEW.values.mkString("|")})"
    s"""^([\\/ \\:\\(\\,\\/\\!\\[]*)$newKeywordRegexPart([ \\/\\,\\)\\!\\:\\]\\[]*|\\[[\\w\\"]*\\])+$$""".r
  }

  private val CALL_VARIABLE_REGEX: Regex = {
    // Phase 2: detect calls with the old keywords and extract the variable name
    // Note that the dot "." after the type is optional
    val oldKeywordRegexPart = s"(${KEYWORD_OLD_TO_NEW.keySet.mkString("|")})"
    s"""(\\"?)\\$$\\{$oldKeywordRegexPart\\.?(.*?)\\}(\\"?)""".r
  }
}
