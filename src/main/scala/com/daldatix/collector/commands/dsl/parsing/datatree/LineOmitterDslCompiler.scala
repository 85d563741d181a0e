/*
 * Builds a LineOmitter from the optional "_omit" section of a YAML tree. The public compile picks
 * a form by the section's shape: a mapping reads only the top and bottom counts, while a list
 * turns each single-key entry into a top, bottom or regex omitter and joins them in a
 * MuxLineOmitter. A missing section gives NoopLineOmitter, and any other shape fails. Both numeric
 * paths accept integers written as YAML numbers or as numeric strings.
 */
package com.daldatix.collector.commands.dsl.parsing.datatree

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.parsing.datatree._
import com.daldatix.collector.helpers.YamlHelper
import com.daldatix.utils.common.TryHelper._
import net.jcazevedo.moultingyaml.{YamlArray, YamlNumber, YamlObject, YamlString, YamlValue}

import scala.util.{Failure, Success, Try}

class LineOmitterDslCompiler {
  import LineOmitterDslCompiler._

  def compile(yaml: YamlValue): Try[LineOmitter] = {
    val omitSection = YamlHelper.getYamlValue(yaml, KEYWORD_OMIT)

    omitSection match {
      // Keys other than _top and _bottom are ignored in the mapping form, so _regex is honoured
      // only in the list form.
      case Some(yo: YamlObject) => compile(yo.fields)
      case Some(ya: YamlArray) => compile(ya.elements)
      case Some(_) => Failure(GenericFailure(s"The '$KEYWORD_OMIT' section isn't in a key/value format"))
      case None => Success(NoopLineOmitter)
    }
  }

  private def compile(elements: Seq[YamlValue]): Try[LineOmitter] = {
    def createValidatedRegexOmitter(regex: String): Try[LineOmitter] = {
      // The pattern is compiled only to reject bad syntax up front; the omitter keeps the raw
      // string.
      Try(regex.r) match {
        case Failure(exception) => Failure(GenericFailure("Not valid regex", Some(exception)))
        case Success(_) => Success(new RegexLineOmitter(regex))
      }
    }

    val omitters = elements.map {
      case mapping: YamlObject if mapping.fields.size == 1 =>
        mapping.fields.head match {
          case (YamlString(KEYWORD_TOP), value) => compileNumber(KEYWORD_TOP, value).map(TopLineOmitter(_))
          case (YamlString(KEYWORD_BOTTOM), value) => compileNumber(KEYWORD_BOTTOM, value).map(BottomLineOmitter(_))
          case (YamlString(KEYWORD_REGEX), YamlString(regex)) => createValidatedRegexOmitter(regex)
          case (key, value) => Failure(GenericFailure(s"Unknown omitter or a value of the wrong type: $key -> $value"))
        }
      // A list entry such as {_top: 1, _bottom: 2} lands here, since each entry must carry exactly
      // one key.
      case other => Failure(GenericFailure(s"Each omitter should be with one key/value. Actual: ${other.prettyPrint}"))
    }

    // The per-element attempts are combined by flattenAttempts before being wrapped, so order in
    // the list is kept.
    omitters.flattenAttempts.map(MuxLineOmitter(_))
  }

  private def compile(fields: Map[YamlValue, YamlValue]): Try[LineOmitter] = {
    def toOmitter(topNumber: Option[Int], bottomNumber: Option[Int]): Try[LineOmitter] = {
      val topOmitter = topNumber.map(TopLineOmitter(_))
      val bottomOmitter = bottomNumber.map(BottomLineOmitter(_))

      (topOmitter, bottomOmitter) match {
        // For {_top: 2, _bottom: "1"} this yields MuxLineOmitter(Seq(TopLineOmitter(2),
        // BottomLineOmitter(1))), with top first.
        case (Some(top), Some(bottom)) => Success(MuxLineOmitter(Seq(top, bottom)))
        case (Some(top), None) => Success(top)
        case (None, Some(bottom)) => Success(bottom)
        case (None, None) => Failure(GenericFailure(s"No known line omitters defined in '$KEYWORD_OMIT' section"))
      }
    }

    for {
      topNumber <- compileNumber(fields, KEYWORD_TOP)
      bottomNumber <- compileNumber(fields, KEYWORD_BOTTOM)
      omitter <- toOmitter(topNumber, bottomNumber)
    } yield omitter
  }

  private def compileNumber(key: String, value: YamlValue): Try[Int] = value match {
    // A value like 3.5 fails isValidInt and falls to the final case, not the string case.
    case YamlNumber(number) if number.isValidInt => Success(number.toInt)
    case YamlString(string) =>
      try {
        Success(string.toInt)
      } catch {
        case e: NumberFormatException => Failure(GenericFailure(s"Value of '$key' is a string which doesn't represent an integer"))
      }
    case _ => Failure(GenericFailure(s"Value of '$key' isn't an integer"))
  }

  /**
   * Unlike the overload above, an absent key is not an error and yields Success(None), which lets
   * either count be omitted.
   */
  private def compileNumber(fields: Map[YamlValue, YamlValue], name: String): Try[Option[Int]] = {
    fields.get(YamlString(name)) match {
      case Some(YamlNumber(number)) if number.isValidInt => Success(Some(number.toInt))
      case Some(YamlString(string)) =>
        try {
          Success(Some(string.toInt))
        } catch {
          case e: NumberFormatException => Failure(GenericFailure(s"Value of '$name' is a string which doesn't represent an integer"))
        }
      case Some(_) => Failure(GenericFailure(s"Value of '$name' isn't an integer"))
      case None => Success(None)
    }
  }
}

/**
 * Reserved YAML keys shared with the rest of the datatree package.
 */
object LineOmitterDslCompiler {
  private[datatree] val KEYWORD_OMIT = "_omit"
  private[datatree] val KEYWORD_TOP = "_top"
  private[datatree] val KEYWORD_BOTTOM = "_bottom"
  private[datatree] val KEYWORD_REGEX = "_regex"
}
