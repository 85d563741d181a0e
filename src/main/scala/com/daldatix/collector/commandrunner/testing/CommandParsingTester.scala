package com.daldatix.collector.commandrunner.testing

import java.nio.file.Path

import akka.actor.ActorSystem
import com.daldatix.apidata.metrics.{ ComplexMetric, DoubleMetric, Metric }
import com.daldatix.collector.commandrunner.{ CommandParserExecutor, CommandParsingInput, FileCommandParsingInputDao }
import com.daldatix.collector.commands.dsl.{ CollectorCommandDslCompiler, CollectorCommandDslCompilerFactory }
import com.daldatix.collector.commands.execution._
import com.typesafe.scalalogging.Logger
import org.joda.time.DateTimeZone

import scala.concurrent.duration._
import scala.io.Source
import scala.util.control.NonFatal
import scala.util.{ Failure, Success }

/**
 * This class allows one to test the parsing of a CollectorCommand.
 * The test cases are stored as CommandParsingTest on disk using a FileCommandParsingTestDao.
 *
 * It is not recommended to create instances of this class directly, please use the apply method.
 *
 * @see CommandParsingTest
 *
 */
class CommandParsingTester(
    logger: Logger,
    testDao: FileCommandParsingTestDao,
    commandsCompiler: CollectorCommandDslCompiler,
    parsingExecutor: CommandParserExecutor
) {

  /**
   * Executes the given command to get new test output, wraps it with the specified input as a test case and stores it.
   *
   * Note that this method currently assumes that the parsing succeeded, and will always store the result as a successful result.
   *
   * @param commandPath the full path to the command DSL file (i.e. 'path/to/command.collector').
   * @param input the input to the command parsing.
   * @param caseName the name of the test case to create.
   * @param timeout maximal duration to wait for the command execution.
   */
  def createTestCase(commandPath: Path, input: CommandParsingInput, caseName: String, timeout: FiniteDuration): Unit = {
    logger.info(s"Preparing test case '$caseName' for command '$commandPath'")
    try {
      val commandDsl = readCommandDsl(commandPath)
      // Both .get calls throw on Failure; the catch below logs it, so nothing is written and this
      // method never throws.
      val command = commandsCompiler.compile(commandDsl).get
      val result = parsingExecutor.execute(command, input, timeout, None).get
      val testCase = CommandParsingTestCase(
        name = caseName,
        timezoneId = java.util.TimeZone.getDefault.toZoneId.getId,
        input = input,
        expectedResult = result
      )
      testDao.writeTestCase(commandPath, testCase)
      logger.info("Successfully prepared test case")
    } catch {
      case NonFatal(e) =>
        logger.error("Failed to prepare test case", e)
    }
  }

  /**
   * Run the test for the requested CollectorCommand.
   *
   * @param commandPath the full path to the command DSL file (i.e. 'path/to/command.collector').
   * @param timeout maximal duration to wait for the command execution.
   * @param test run the test against this test object or read it from disk if not given.
   * @param specificCase run only the test case with this name, or all cases if not given.
   *
   * @throws AssertionError Thrown if execution failed for any reason or the assertion failed.
   */
  @throws[AssertionError]
  def runTest(commandPath: Path, timeout: FiniteDuration, test: Option[CommandParsingTest] = None, specificCase: Option[String] = None): Unit = {
    logger.info(s"Running test for command '$commandPath'")
    try {
      // An explicitly given test takes precedence; disk is read only when none is passed.
      val actualTest = test.orElse(testDao.read(commandPath))
        .getOrElse(throw new AssertionError("Failed to read test (test descriptor file is missing?)"))
      val commandDsl = readCommandDsl(commandPath)
      val command = commandsCompiler.compile(commandDsl) match {
        case Success(c) => c
        case Failure(e) => throw new AssertionError("Command failed to compile", e)
      }
      // If specificCase matches no name, no case runs and the test still reports success.
      for (testCase <- actualTest.cases; if specificCase.isEmpty || specificCase.contains(testCase.name)) {
        logger.info(s"Running test case '${testCase.name}'")
        withTimezone(testCase.timezoneId) {
          parsingExecutor.execute(command, testCase.input, timeout, None) match {
            case Success(result) => assertResult(testCase.expectedResult, result); logger.info(s"Test case '${testCase.name}' passed")
            case Failure(e)      => throw new AssertionError("Parsing failed", e)
          }
        }
      }
      logger.info(s"Test of command '$commandPath' has been completed successfully")
    } catch {
      // AssertionError is not fatal, so without this case the NonFatal branch would wrap it again
      // and bury the original message.
      case e: AssertionError => throw e
      case NonFatal(e)       => throw new AssertionError("Test failed due to an unexpected error", e)
    }
  }

  private def readCommandDsl(commandPath: Path): String = {
    // Lines are rejoined with '\n', so the text ends without a trailing newline whatever line
    // endings the file used.
    val source = Source.fromFile(commandPath.toFile)
    try source.getLines().mkString("\n") finally source.close()
  }

  /**
   * The JDK and Joda-Time defaults are process-wide, so while the operation runs every thread sees
   * the test case's zone, not only this one.
   */
  private def withTimezone[A](timezoneId: String)(operation: => A): A = {
    // Sets the default timezone of both the JDK and Joda-Time
    def setTimezone(id: String): Unit = {
      // ZoneId.of throws on an unknown id before the operation runs; runTest turns that into an
      // AssertionError.
      val timezone = java.util.TimeZone.getTimeZone(java.time.ZoneId.of(id))
      java.util.TimeZone.setDefault(timezone)
      DateTimeZone.setDefault(DateTimeZone.forTimeZone(timezone))
    }

    // The previous zone is captured before switching so the finally block can restore it even when
    // a case fails, keeping one case's zone from leaking into the next.
    val currentTimezoneId = java.util.TimeZone.getDefault.getID
    try {
      setTimezone(timezoneId)
      operation
    } finally {
      setTimezone(currentTimezoneId)
    }
  }

  @throws[AssertionError]
  private def assertResult(expected: CommandExecutionResult, actual: CommandExecutionResult): Unit = {
    def filterTags(tags: Map[String, String]): Map[String, String] = tags.filterKeys(!CommandParsingTester.IGNORED_METRIC_TAGS.contains(_))

    // Drops timestamps and ignored tags so that metrics can be compared
    def normalize(metrics: Set[Metric]) = {
      // Zeroing timestamps lets results collected at different times compare equal; because this
      // is a Set, metrics that differed only in timestamp collapse into one.
      metrics
        .map(_.withTimestamp(0))
        .map {
          case metric: DoubleMetric  => metric.copy(tags = filterTags(metric.tags))
          case metric: ComplexMetric => metric.copy(tags = filterTags(metric.tags))
        }
    }

    (expected, actual) match {
      // Interrogation results are compared by their tags only.
      case (e: InterrogationCommandExecutionResult, a: InterrogationCommandExecutionResult) =>
        val expectedTags = e.tags
        val actualTags = a.tags
        if (expectedTags != actualTags) throw new AssertionError(s"Result doesn't have the same tags as expected. Expected: $expectedTags, but got: $actualTags")
      case (e: MonitoringCommandExecutionResult, a: MonitoringCommandExecutionResult) =>
        val expectedMetrics = normalize(e.metrics)
        val actualMetrics = normalize(a.metrics)
        if (expectedMetrics != actualMetrics) throw new AssertionError(s"Result doesn't have the same metrics as expected. Expected: $expectedMetrics, but got: $actualMetrics")
      case _ => throw new AssertionError(
        s"Result is not of the expected type. Expected: ${expected.getClass}, but got: ${actual.getClass}"
      )
    }
  }
}

object CommandParsingTester {
  /**
   * Metric tags that should be ignored when comparing an expected result to an actual result.
   */
  private val IGNORED_METRIC_TAGS = Set("im.metric-type")

  /**
   * Initialize a new instance of CommandParsingTester.
   *
   * @param logger                  a logger instance to write any logs to.
   * @param system                  the actor system to be used in the underlying mechanisms of the command execution.
   * @param repositoryPath          the path of the base folder to read test files from.
   */
  def apply(logger: Logger, system: ActorSystem, repositoryPath: Option[String] = None): CommandParsingTester = {
    val testDao = new FileCommandParsingTestDao(new FileCommandParsingInputDao(), testRepositoryPath = repositoryPath.map(java.nio.file.Paths.get(_)))
    val commandsCompiler = CollectorCommandDslCompilerFactory.createFullCompiler()
    val parsingExecutor = new CommandParserExecutor(system)
    new CommandParsingTester(logger, testDao, commandsCompiler, parsingExecutor)
  }
}
