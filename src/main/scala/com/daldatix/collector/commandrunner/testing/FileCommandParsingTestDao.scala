/*
 * Stores and loads command-parsing tests on disk by mirroring a command file under a repository's
 * "src" tree into a directory under the sibling "test" tree, named after the command file's base
 * name. That directory holds a test.json descriptor that maps each case name to a timezone id and
 * to the relative paths of an input file and an expected-result JSON file. read parses the
 * descriptor and loads every case. writeTestCase reads the current test, swaps in the new case and
 * rewrites every case plus the descriptor. Both root directories can be injected; otherwise they
 * are found by walking up from the command path.
 */
package com.daldatix.collector.commandrunner.testing

import java.io.{File, IOException}
import java.nio.file.{Path, Paths}

import com.daldatix.collector.commandrunner.FileCommandParsingInputDao
import com.daldatix.collector.commandrunner.testing.CommandParsingTest.CommandExecutionResultJsonFormat
import com.daldatix.collector.commandrunner.testing.FileCommandParsingTestDao._
import com.daldatix.collector.commands.execution.CommandExecutionResult
import org.apache.commons.io.{FileUtils, FilenameUtils}
import spray.json._
import com.daldatix.utils.common.filesystem.{FileUtils => ProjectFileUtils}

/**
 * Each optional root overrides discovery on its own, so supplying only one still leaves the other
 * to the upward directory walk.
 */
class FileCommandParsingTestDao(inputDao: FileCommandParsingInputDao,
                                srcRepositoryPath: Option[Path] = None,
                                testRepositoryPath: Option[Path] = None) {

  import spray.json.DefaultJsonProtocol._

  private implicit val caseJsonFormat = jsonFormat3(CommandParsingTestCaseDescriptor)
  private implicit val testJsonFormat = jsonFormat1(CommandParsingTestDescriptor)

  /**
   * Returns None only when the descriptor file is absent; a missing input file or an unresolvable
   * repository root raises IOException instead.
   */
  def read(commandPath: Path): Option[CommandParsingTest] = {
    val fullPath = resolveTestDescriptorPath(commandPath)
    if (new File(fullPath.toString).exists()) {
      val descriptor = fromFile[CommandParsingTestDescriptor](fullPath.toFile)
      Some(toCommandTest(descriptor, fullPath.getParent))
    } else {
      None
    }
  }

  def writeTestCase(commandPath: Path, testCase: CommandParsingTestCase): Unit = {
    val test = read(commandPath) match {
      case Some(existingTest) => existingTest
      case None => CommandParsingTest(Set())
    }
    // Case names act as the key: a set alone would keep both an old and a new case with the same
    // name if their contents differ, so the old one is filtered out first.
    val newCases = test.cases.filter(_.name != testCase.name) + testCase
    write(commandPath, test.copy(cases = newCases))
  }

  private def resolveTestDirectoryPath(commandPath: Path): Path = {
    val absolutePath = commandPath.toAbsolutePath

    // Climbs parent by parent until it finds a directory ending in "src" whose sibling "test"
    // exists, then returns their parent. For example, /repo/src/a/cmd.sh with /repo/test present
    // yields /repo. Reaching the filesystem root throws.
    def resolveMainRepositoryPath(potentialPath: Path): Path = {
      if (potentialPath.getNameCount == 0) {
        throw new IOException(s"Couldn't resolve repository path in $commandPath")
      } else {
        if (potentialPath.endsWith(REPOSITORY_SRC_DIRECTORY) && potentialPath.resolveSibling(REPOSITORY_TEST_DIRECTORY).toFile.exists()) {
          potentialPath.getParent
        } else {
          resolveMainRepositoryPath(potentialPath.getParent)
        }
      }
    }

    val srcRepositoryPath = this.srcRepositoryPath.getOrElse(resolveMainRepositoryPath(absolutePath).resolve(REPOSITORY_SRC_DIRECTORY))
    val testRepositoryPath = this.testRepositoryPath.getOrElse(resolveMainRepositoryPath(absolutePath).resolve(REPOSITORY_TEST_DIRECTORY))

    val commandFileName = FilenameUtils.getBaseName(absolutePath.toString)
    // Example: src root /repo/src and command /repo/src/a/b/cmd.sh give parent a/b, hence
    // /repo/test/a/b/cmd. A command directly in src has a null parent, so the result falls back to
    // /repo/test/cmd.
    val commandRelativeDirectory = srcRepositoryPath.relativize(absolutePath).getParent
    Option(commandRelativeDirectory).fold(testRepositoryPath)(testRepositoryPath.resolve).resolve(commandFileName)
  }

  private def resolveTestDescriptorPath(commandPath: Path): Path =
    resolveTestDirectoryPath(commandPath).resolve(TEST_DESCRIPTOR_NAME)

  private def write(commandPath: Path, test: CommandParsingTest): Unit = {
    val directoryPath = resolveTestDirectoryPath(commandPath)
    directoryPath.toFile.mkdirs()

    // Every case in the set is rewritten, not just the new one. Descriptor paths are stored
    // relative to the test directory with Unix separators.
    val caseDescriptors = test.cases.map { testCase =>
      val caseDirectoryPath = directoryPath.resolve(testCase.name)
      caseDirectoryPath.toFile.mkdir()

      // write input
      val inputPath = caseDirectoryPath.resolve(INPUT_FILE_NAME).toString
      inputDao.write(inputPath, testCase.input)

      // write expected result
      val outputPath = caseDirectoryPath.resolve(OUTPUT_FILE_NAME)
      val expectedResult = testCase.expectedResult.toJson.prettyPrint
      FileUtils.writeStringToFile(outputPath.toFile, expectedResult)

      val relativeTestCaseDirectory = directoryPath.relativize(caseDirectoryPath)
      val relativeInputPath = ProjectFileUtils.toUnixPath(relativeTestCaseDirectory.resolve(INPUT_FILE_NAME).toString)
      val relativeOutputPath = ProjectFileUtils.toUnixPath(relativeTestCaseDirectory.resolve(OUTPUT_FILE_NAME).toString)
      testCase.name -> CommandParsingTestCaseDescriptor(testCase.timezoneId, relativeInputPath, relativeOutputPath)
    }.toMap[String, CommandParsingTestCaseDescriptor]

    val testDescriptor = CommandParsingTestDescriptor(caseDescriptors)
    // The descriptor is written after all case files, so it only references files already on disk.
    FileUtils.writeStringToFile(resolveTestDescriptorPath(commandPath).toFile, testDescriptor.toJson.prettyPrint)
  }

  private def toCommandTest(descriptor: CommandParsingTestDescriptor, testDirectoryPath: Path): CommandParsingTest = {
    // Absolute descriptor paths are used as-is; relative ones resolve against the directory that
    // contains test.json.
    def resolvePath(path: String): File = {
      val file = new File(path)
      if (file.isAbsolute) {
        file
      } else {
        testDirectoryPath.resolve(Paths.get(ProjectFileUtils.toUnixPath(path))).toFile
      }
    }

    val cases = descriptor.nameToCase.map {
      case (name, caseDescriptor) =>
        CommandParsingTestCase(
          name,
          caseDescriptor.timezoneId,
          inputDao.read(resolvePath(caseDescriptor.inputPath).toString).getOrElse(
            throw new IOException(s"Can't find input file of case '$name', path: ${caseDescriptor.inputPath}")
          ),
          fromFile[CommandExecutionResult](resolvePath(caseDescriptor.outputPath))
        )
    }.toSet

    CommandParsingTest(cases)
  }

  /**
   * JSON parse or conversion failures propagate to the caller unchanged.
   */
  private def fromFile[A: JsonReader](file: File): A = {
    val raw = FileUtils.readFileToString(file)
    raw.parseJson.convertTo[A]
  }

}

object FileCommandParsingTestDao {

  private val REPOSITORY_SRC_DIRECTORY = "src"
  private val REPOSITORY_TEST_DIRECTORY = "test"
  private val TEST_DESCRIPTOR_NAME = "test.json"
  private val OUTPUT_FILE_NAME = "output.json"
  private val INPUT_FILE_NAME = "input.json"

  /**
   * jsonFormat1 serializes this as an object with a single "nameToCase" field keyed by case name.
   */
  case class CommandParsingTestDescriptor(nameToCase: Map[String, CommandParsingTestCaseDescriptor])

  case class CommandParsingTestCaseDescriptor(
                                               timezoneId: String,
                                               inputPath: String,
                                               outputPath: String
                                             )

}
