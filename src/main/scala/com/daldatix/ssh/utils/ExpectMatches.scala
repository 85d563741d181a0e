package com.daldatix.ssh.utils

import expect4j.Closure
import expect4j.matches.RegExpMatch
import org.apache.oro.text.regex.Perl5Compiler

/**
 * Where an ExactStringMatch looks for its text in the output read so far: at its first occurrence,
 * at its last one, or only at the very end.
 */
object StringMatch extends Enumeration {
  val FIRST, LAST, ENDS_WITH = Value

  /**
   * A Perl5 pattern (the syntax expect4j matches with) for the text at the given position.
   */
  private[utils] def pattern(text: String, position: Value): String = {
    val quoted = Perl5Compiler.quotemeta(text)
    position match {
      case FIRST => quoted
      case LAST => s"$quoted(?![\\s\\S]*$quoted)"
      case ENDS_WITH => s"$quoted(?![\\s\\S])"
    }
  }
}

class ExactStringMatch(text: String, position: StringMatch.Value, closure: Closure)
  extends RegExpMatch(StringMatch.pattern(text, position), closure)

/**
 * A match on a regular expression (Perl5 syntax, each line matched on its own for ^ and $).
 */
class GlobRegExpMatch(pattern: String, closure: Closure) extends RegExpMatch(pattern, closure)
