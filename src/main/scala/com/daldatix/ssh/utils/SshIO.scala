/*
 * Runs an interactive shell session over a pair of streams with Expect4j: the constructor first
 * finds the shell prompt, either by learning it from repeated lines or by waiting for a given
 * regex, and stores it in lastPrompt. Each command then discards unread output, sends the command
 * and reads output line by line into a response handler, whose non-empty replies are written back,
 * until the prompt reappears. Matcher lists put backspace at index 0 and the prompt at index 1, so
 * an expect result of 1 means success. The prompt matchers' closures fill lastSeenPrompt, which
 * later commands use to recognise their own echo. Each command call also overwrites Expect4j's
 * default timeout, and that value stays in effect for later calls.
 */
package com.daldatix.ssh.utils

import java.io.{IOException, InputStream, OutputStream}
import java.util.regex.Pattern

import com.daldatix.ssh.shell.{ExactStringExpectExpression, ExpectExpression, RegexExpectExpression}
import com.daldatix.ssh.{CommandExecutionException, CommandExecutionIOException, CommandExecutionTimeoutException, SshCommandResponseGenerator}
import com.typesafe.scalalogging.StrictLogging
import expect4j.matches._
import expect4j.{Closure, ExpectState, Expect4j}

import scala.collection.JavaConversions._

/**
 * Internal - Manages an active SSH session that processes commands.
 */
class SshIO(input: InputStream, output: OutputStream, host: String, prompt: PromptMode, expectExpressions: java.util.List[_ <: ExpectExpression]) extends StrictLogging {
  /**
   * Text captured as the prompt by the latest prompt match; it stays null until the first prompt
   * match runs, and newLineMatch compares echoed lines against it.
   */
  var lastSeenPrompt: String = null
  /**
   * Number of non-blank-led lines in the buffer at the latest learning step, e.g. "\n
   * host>\r\nhost> " gives 2.
   */
  var lastSeenPromptSize: Int = 1

  val expect4j = new Expect4j(input, output)
  // 30 s covers the prompt discovery below; sendCommand and sendChangePromptCommand replace it
  // with their own timeout.
  expect4j.setDefaultTimeout(SshIO.DEFAULT_TIMEOUT)
  val backspace: Match = new RegExpMatch(SshIO.BACKSPACES_REMOVE, new Closure {
    override def run(expectState: ExpectState): Unit = {
      expectState.exp_continue_reset_timer()
    }
  })
  /**
   * Matchers for the session-wide auto-reply expressions, reused in every matcher list after the
   * prompt.
   */
  val expressions: List[Match] = expressionMatches(expectExpressions)

  var lastPrompt: PromptType = prompt match {
    case _: LearnMode =>
      learnPrompt(expect4j, backspace, expressions)
    case rp: RegexPrompt =>
      val promptType = RegexPromptType(rp.pattern)
      val promptMatch = makePromptMatch(promptType, None)
      val ret = expect4j.expect(backspace :: promptMatch :: expressions)
      // Index 1 is the prompt match because backspace sits at index 0.
      checkExpected(ret, 1, SshIO.DEFAULT_TIMEOUT)
      promptType
  }

  /**
   * Sends a command into the SSH session and waits for the prompt.
   */
  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionIOException])
  @throws(classOf[CommandExecutionException])
  def sendCommand(cmd: String, timeout: Long, lineHandler: SshCommandResponseGenerator, extraExpressions: java.util.List[_ <: ExpectExpression]): Unit = {
    // Absolute deadline in epoch milliseconds; the newline closure stops continuing the expect
    // loop once it has passed.
    val commandTimeout = timeout + System.currentTimeMillis()
    val matchers = {
      val newLine = newLineMatch(cmd, commandTimeout, lineHandler)

      val commandExtraExpressions: List[Match] = expressionMatches(extraExpressions)
      // The prompt closure passes any text before the prompt through the newline closure, so
      // output on the prompt's line still reaches the handler.
      val promptMatch = makePromptMatch(lastPrompt, Some(newLine.getClosure))
      // newLine follows the shared expressions and precedes the per-command ones, so a deadline
      // stop returns an index of at least 2 and is reported as a timeout.
      val allMatchers: List[Match] = backspace :: promptMatch :: (expressions :+ newLine)
      val expectedPrompt = 1
      (allMatchers ::: commandExtraExpressions, expectedPrompt)
    }

    expect4j.setDefaultTimeout(timeout)
    doCommand(cmd, matchers._1, matchers._2, timeout)
  }

  /**
   Send a command that will change the prompt
   */
  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionIOException])
  @throws(classOf[CommandExecutionException])
  def sendChangePromptCommand(cmd: String, timeout: Long, prompt: RegexPrompt, lineHandler: SshCommandResponseGenerator, extraExpressions: java.util.List[_ <: ExpectExpression]): Unit = {

    val commandTimeout = timeout + System.currentTimeMillis()
    val matchers = {
      val newLine = newLineMatch(cmd, commandTimeout, lineHandler)
      val commandExtraExpressions: List[Match] = expressionMatches(extraExpressions)
      val newPromptMatch = new RegExpMatch(prompt.pattern.pattern, new Closure {
        override def run(expectState: ExpectState): Unit = {
          // The last line of the buffer is stored as the prompt text seen after the change.
          lastSeenPrompt = expectState.getBuffer.split("\n").last
        }
      })
      val allMatchers: List[Match] = backspace :: newPromptMatch :: (expressions :+ newLine)
      val expectedPrompt = 1

      (allMatchers ::: commandExtraExpressions, expectedPrompt)
    }

    expect4j.setDefaultTimeout(timeout)
    doCommand(cmd, matchers._1, matchers._2, timeout)
    // The prompt is confirmed only after the command finishes, so lastPrompt still holds the old
    // prompt type while the command runs.
    lastPrompt = findPrompt(expect4j, prompt.pattern, backspace, expressions)
  }

  /**
   Tries to find the prompt after a prompt change.
   */
  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionException])
  private def findPrompt(expect4j: Expect4j, promptRegex: Pattern, backspace: Match, expressions: List[Match]): PromptType = {
    val promptType = RegexPromptType(promptRegex)
    val prompt = makePromptMatch(promptType, None)

    // Matches any line with non-blank content and keeps waiting, so output printed before the new
    // prompt does not end the expect call.
    val newLine = new GlobRegExpMatch(SshIO.ALL, new Closure {
      override def run(expectState: ExpectState): Unit = {
        // for each line that comes back, reset the timer
        expectState.exp_continue_reset_timer()
      }
    })

    val allMatchers: List[Match] = backspace :: prompt :: (expressions :+ newLine)

    // Discarding unread data keeps stale output from the previous command from matching the new
    // prompt regex.
    expect4j.skip(Int.MaxValue) // Skip all remaining data so only new data will be caught.
    expect4j.send("\n")
    val ret = expect4j.expect(allMatchers)
    checkExpected(ret, 1, SshIO.DEFAULT_TIMEOUT)
    logger.debug("new LastPrompt: " + lastSeenPrompt)
    promptType
  }

  /**
   Tries to determine the shell's prompt. This is a learning process where we try to match buffers that end with a new line to
   detect the prompt.
   Once we find a prompt that is repeating, we then try to match it exactly (by sending a NL) and if that succeeds
   that means that we matched the prompt in the previous step.
   */
  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionException])
  private def learnPrompt(expect4j: Expect4j, backspace: Match, expressions: List[Match]): PromptType = {
    var lastLine: String = null
    var promptsFound = 0
    var totalTries = 0

    // Each non-blank line restarts the wait; the same line arriving four times in a row (three
    // repeats) is taken as the prompt, e.g. "host>" seen with promptsFound 0,1,2,3.
    val allMatch = new GlobRegExpMatch(SshIO.ALL, new Closure {
      override def run(expectState: ExpectState): Unit = {
        val stateBuffer: String = expectState.getBuffer
        logger.debug("all match buffer: " + stateBuffer)
        // Leading whitespace is removed before splitting on "\n" or "\r\n", so blank lines at the
        // start are not counted.
        lastSeenPromptSize = stateBuffer.replaceAll("^\\s+", "").split("(\n)|(\r\n)").size
        val lastLineMatched: String = stateBuffer.split("\n").last
        if (lastLineMatched == lastLine) {
          promptsFound += 1
        } else {
          promptsFound = 0
        }
        lastLine = lastLineMatched
        totalTries += 1
        // Reaching the 100-try cap also ends the search, with the most recent line as the
        // candidate prompt.
        if (promptsFound < SshIO.MIN_PROMPT_REPEATS && totalTries < SshIO.MAX_PROMPT_SEARCH) {
          expectState.exp_continue_reset_timer()
          // Old output is dropped before the next newline, so the next match sees only the shell's
          // reply to it.
          expect4j.skip(Int.MaxValue)
          Thread.sleep(200)
          expect4j.send("\n")
        }
      }
    })

    val allMatchers = backspace :: (expressions :+ allMatch)

    val ret = expect4j.expect(allMatchers)
    // Success here is the index of allMatch, the last entry, not 1.
    checkExpected(ret, allMatchers.length - 1, SshIO.DEFAULT_TIMEOUT) //Last one is allMatch!!!

    logger.debug("Found prompt: [" + lastLine + "] expecting to see it again after sending NL")

    // The pause lets late output arrive so that the skip below clears it before the confirming
    // newline.
    Thread.sleep(5000)
    expect4j.skip(Int.MaxValue) // Skip everything in current buffer.
    expect4j.send("\n")

    // Unlike the learning matcher, this one continues on every newline, so only an exact prompt
    // ending the buffer can end the wait.
    val newLine = new ExactStringMatch("\n", StringMatch.LAST, new Closure {
      override def run(expectState: ExpectState): Unit = {
        // for each line that comes back (including first), reset the timer
        expectState.exp_continue_reset_timer()
      }

    })

    val promptType = ExactStringPromptType(lastLine)
    val promptMatch = makePromptMatch(promptType, None)
    val newAllMatchers = backspace :: promptMatch :: (expressions :+ newLine)

    val ret2 = expect4j.expect(newAllMatchers)
    checkExpected(ret2, 1, SshIO.DEFAULT_TIMEOUT)
    logger.debug("New prompt set: " + lastSeenPrompt)
    promptType
  }

  private def makePromptMatch(promptType: PromptType, lineHandler: Option[Closure]): Match = {
    promptType match {
      case prompt: ExactStringPromptType =>
        // ENDS_WITH requires the learned prompt to finish the buffer, so the same text in the
        // middle of output does not count.
        new ExactStringMatch(prompt.prompt, StringMatch.ENDS_WITH, matchedClosure(lineHandler))
      case prompt: RegexPromptType =>
        new RegExpMatch(prompt.prompt.pattern, matchedClosure(lineHandler))
    }
  }

  /**
   * Sends commands that are expected to terminate the SSH connection.
   */
  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionException])
  def sendTerminateCommands(commands: Seq[String], timeout: Long): Unit = {
    // Pending output is dropped so only the reaction to the exit commands is read.
    expect4j.skip(Int.MaxValue)
    expect4j.setDefaultTimeout(timeout)
    // Each command ends with a newline, e.g. Seq("exit","logout") sends "exit\nlogout\n".
    expect4j.send(commands mkString("", "\n", "\n"))
    // With no matchers, expect can only end by EOF, timeout or error.
    val retval = expect4j.expect(List())
    retval match {
      case Expect4j.RET_EOF =>
      // EOF is the expected result
      case Expect4j.RET_TIMEOUT =>
        throw new CommandExecutionTimeoutException("timeout while executing command", host, timeout)
      case _ =>
        throw new CommandExecutionException("Error waiting for EOF")
    }
  }

  private def expressionMatches(expressions: java.util.List[_ <: ExpectExpression]): List[Match] = {
    for {
      expression <- expressions.toList
    } yield {
      // Each hit sends the expression's text back into the session and keeps waiting, so prompts
      // such as confirmations get answered during a command.
      val closure = new Closure {
        override def run(expectState: ExpectState): Unit = {
          expectState.exp_continue_reset_timer()
          expect4j.send(expression.getText)
        }
      }

      expression.getType match {
        case ExpectExpression.Type.REGEX =>
          new RegExpMatch(expression.asInstanceOf[RegexExpectExpression].getPattern.pattern, closure)
        case ExpectExpression.Type.EXACT =>
          // Exact expressions match at the first occurrence in the buffer.
          new ExactStringMatch(expression.asInstanceOf[ExactStringExpectExpression].getPattern, StringMatch.FIRST, closure)
      }
    }
  }

  private def newLineMatch(cmd: String, commandTimeout: Long, lineHandler: SshCommandResponseGenerator): Match = {
    new ExactStringMatch("\n", StringMatch.LAST, new Closure {
      // One closure is built per command, so this flag marks the first line of that command's
      // output only.
      private var first: Boolean = true

      override def run(expectState: ExpectState): Unit = {
        val lines: Array[String] = expectState.getBuffer.split("\n")

        def matchesFirstLine(rTrimmed: String) = {
          if (rTrimmed.trim() == cmd.trim()) {
            // Some devices echo the command.
            true
          } else {
            // Covers shells that echo the command on the prompt line, e.g. lastSeenPrompt "host> "
            // and cmd "ls" skip the line "host> ls".
            if (rTrimmed.trim == (lastSeenPrompt + cmd.trim)) {
              true
            } else false
          }
        }

        for (line <- lines) {
          // Lines come from splitting on "\n", so an empty line or a lone "\r" counts as a bare
          // line break.
          val isNewLine = line.matches("(\r\n?:)|\r?\n?")
          val rTrimmed = SshIO.RTRIM.replaceAllIn(line, "") // making sure we remove any extra spaces/new lines at the end of the string
          if (!first || !matchesFirstLine(rTrimmed)) {
            // if this new line is just to move the line forward
            if (isNewLine && rTrimmed.isEmpty) {
              // A bare line break reaches the handler as a single space, because handleLine
              // ignores empty strings.
              handleLine(lineHandler, " ")
            } else {
              handleLine(lineHandler, rTrimmed)
            }
          }

          // After the deadline the closure stops continuing, so expect returns newLine's index and
          // checkExpected reports a timeout.
          if (commandTimeout > System.currentTimeMillis) {
            expectState.exp_continue_reset_timer()
          }

          first = false
        }
      }
    })
  }

  private def handleLine(lineHandler: SshCommandResponseGenerator, line: String): Unit = {
    // Empty lines, such as whitespace-only text after trimming, are not passed to the handler.
    if (!line.isEmpty) {
      val response: String = lineHandler.getResponseForLine(line)
      // An empty response means nothing is sent for that line.
      if (!response.isEmpty) {
        expect4j.send(response)
      }
    }
  }

  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionException])
  @throws(classOf[CommandExecutionIOException])
  private def doCommand(command: String, matchers: List[Match], expectedPrompt: Int, timeout: Long): Unit = {
    try {
      // Discarding unread data means the matchers see only output produced after this command.
      expect4j.skip(Int.MaxValue)

      expect4j.send(command + "\n")

      readData(expect4j, matchers, expectedPrompt, timeout)
    } catch {
      case e: IOException =>
        // I/O failures while sending or reading are rethrown as CommandExecutionIOException.
        throw new CommandExecutionIOException(e);
    }
  }

  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionException])
  private def readData(expect4j: Expect4j, matchers: List[Match], expectedPrompt: Int, timeout: Long) {
    val ret = expect4j.expect(matchers)
    checkExpected(ret, expectedPrompt, timeout)
  }

  @throws(classOf[CommandExecutionTimeoutException])
  @throws(classOf[CommandExecutionException])
  private def checkExpected(retVal: Int, expectedPrompt: Int, timeout: Long) {
    retVal match {
      case Expect4j.RET_EOF =>
        throw new CommandExecutionException(s"EOF waiting for prompt [$host]")
      case Expect4j.RET_TIMEOUT =>
        throw new CommandExecutionTimeoutException(s"timeout while waiting for prompt [$host]", host, timeout)
      case Expect4j.RET_UNKNOWN =>
        throw new CommandExecutionException(s"Error waiting for prompt [$host]")
      // Any non-negative index other than the prompt means another matcher ended the wait, such as
      // the newline closure after its deadline, and it is reported as a timeout.
      case n if n != expectedPrompt =>
        throw new CommandExecutionTimeoutException(s"Prompt not found within command timeout [$host]", host, timeout)
      case n => n
    }
  }

  private def matchedClosure(lineHandler: Option[Closure]): Closure = {
    new Closure {
      override def run(expectState: ExpectState): Unit = {
        // Everything from the match position onward is taken as the prompt. Text before it goes,
        // line by line, through the command's newline closure (None during prompt learning), which
        // skips the echoed command and sends the handler's replies.
        lastSeenPrompt = expectState.getBuffer.substring(expectState.getMatchedWhere)
        // Text before the prompt on the same buffer, e.g. "partial" in "partialhost> ".
        val extraData = expectState.getBuffer.substring(0, expectState.getMatchedWhere)
        if (!extraData.isEmpty) {
          val linesState = new ExpectState()
          linesState.setBuffer(extraData)
          lineHandler.foreach(_.run(linesState))
        }
      }
    }
  }
}

object SshIO {
  private val RTRIM = "\\s+$".r

  private val DEFAULT_TIMEOUT = 30000L
  private val BACKSPACES_REMOVE = "\\x08*\\s*\\x08+"
  private val ALL = "^(?!\\s*$).+$" // Match non-empty line.
  private val MIN_PROMPT_REPEATS = 3
  private val MAX_PROMPT_SEARCH = 100
}
