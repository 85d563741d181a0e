package com.daldatix.utils.common

import scala.util.Try
import scala.util.matching.Regex

/**
 * Fills placeholders of the form ${name} from a map of variables.
 */
object StringHelper {
  private val PLACEHOLDER: Regex = """\$\{([^}]*)\}""".r

  /**
   * Fails when a placeholder has no variable, naming it.
   */
  def format(text: String, vars: Map[String, Any]): Try[String] = Try {
    PLACEHOLDER.replaceAllIn(text, m ⇒ vars.get(m.group(1)) match {
      case Some(value) ⇒ Regex.quoteReplacement(value.toString)
      case None ⇒ throw new NoSuchElementException(s"No value for variable '${m.group(1)}' in: $text")
    })
  }

  def format(text: String)(vars: Map[String, Any])(implicit d: DummyImplicit): Try[String] = format(text, vars)

  /**
   * Placeholders without a variable stay as they are.
   */
  def formatUnchecked(text: String, vars: Map[String, Any]): String =
    PLACEHOLDER.replaceAllIn(text, m ⇒ Regex.quoteReplacement(vars.get(m.group(1)).map(_.toString).getOrElse(m.matched)))
}
