package com.daldatix.collector.commands.parsing.datatree

import scala.util.matching.Regex

/**
  * Drops lines of a text before it is parsed, e.g. a banner above a JSON document.
  */
trait LineOmitter {
  def omit(text: String): String

  protected def omitLines(text: String)(keep: Seq[String] => Seq[String]): String =
    keep(text.split("\r?\n").toSeq).mkString("\n")
}

/**
  * Drops the first `count` lines.
  */
case class TopLineOmitter(count: Int) extends LineOmitter {
  override def omit(text: String): String = omitLines(text)(_.drop(count))
}

/**
  * Drops the last `count` lines; a final line break ends the last line rather than starting an empty one.
  */
case class BottomLineOmitter(count: Int) extends LineOmitter {
  override def omit(text: String): String = omitLines(text)(_.dropRight(count))
}

/**
  * Drops every line in which the regular expression finds a match.
  */
class RegexLineOmitter(regex: String) extends LineOmitter {
  private val pattern: Regex = regex.r

  override def omit(text: String): String = omitLines(text)(_.filter(pattern.findFirstIn(_).isEmpty))
}

/**
  * Applies the omitters one after the other.
  */
case class MuxLineOmitter(omitters: Seq[LineOmitter]) extends LineOmitter {
  override def omit(text: String): String = omitters.foldLeft(text)((current, omitter) => omitter.omit(current))
}

object NoopLineOmitter extends LineOmitter {
  override def omit(text: String): String = text
}
