package com.daldatix.ssh.shell

import java.util.regex.Pattern

/**
 * Text that a device may print while a command runs (a pager or a question), and the text to send
 * back when it shows. The command keeps waiting for its prompt after the answer.
 */
sealed trait ExpectExpression {
  def getText: String

  def getType: ExpectExpression.Type.Value
}

object ExpectExpression {

  object Type extends Enumeration {
    val REGEX, EXACT = Value
  }

}

class RegexExpectExpression(pattern: Pattern, text: String) extends ExpectExpression {
  def getPattern: Pattern = pattern

  override def getText: String = text

  override def getType: ExpectExpression.Type.Value = ExpectExpression.Type.REGEX
}

class ExactStringExpectExpression(pattern: String, text: String) extends ExpectExpression {
  def getPattern: String = pattern

  override def getText: String = text

  override def getType: ExpectExpression.Type.Value = ExpectExpression.Type.EXACT
}
