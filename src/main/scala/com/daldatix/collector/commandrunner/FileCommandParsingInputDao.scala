/*
 * Stores command parsing input as a JSON descriptor file plus one data file per entry, and loads
 * it back. `write` saves each step's data entries to files beside the descriptor, then writes a
 * descriptor that maps each set of dynamic variables to its data file name. `read` parses that
 * descriptor and reads the data files, resolving relative paths against the descriptor's
 * directory. If the file does not parse as a descriptor, its whole content is taken as raw input.
 */
package com.daldatix.collector.commandrunner

import java.io.File
import java.nio.file.{Path, Paths}

import org.apache.commons.io.{FileUtils, FilenameUtils}
import spray.json.DefaultJsonProtocol._
import spray.json.{RootJsonFormat, _}

import scala.util.control.NonFatal

class FileCommandParsingInputDao {

  import FileCommandParsingInputDao._

  private implicit val stepDescriptorJsonFormat: RootJsonFormat[CommandStepParsingInputDescriptor] = CommandStepParsingInputDescriptorFormat
  private implicit val inputDescriptorJsonFormat = jsonFormat1(CommandParsingInputDescriptor)

  def read(inputPath: String): Option[CommandParsingInput] = {
    val inputDescriptorFile = new File(inputPath)
    val inputDirectoryPath = resolveInputDirectory(inputPath)
    // A missing path or a directory yields None instead of an exception.
    if (!inputDescriptorFile.exists() || !inputDescriptorFile.isFile) {
      None
    } else {
      val rawFile = FileUtils.readFileToString(inputDescriptorFile)
      try {
        // Any parse or format failure, such as plain text or JSON of another shape, is caught
        // below and handled as raw input.
        val descriptor = rawFile.parseJson.convertTo[CommandParsingInputDescriptor]
        Some(toInput(descriptor, inputDirectoryPath))
      } catch {
        // Not a descriptor: the file itself holds the raw input
        case NonFatal(_) => Some(CommandParsingInput.fromRaw(rawFile))
      }
    }

  }

  def write(inputPath: String, input: CommandParsingInput): Unit = {
    val inputFileName = FilenameUtils.getBaseName(inputPath)
    val inputDirectoryPath = resolveInputDirectory(inputPath)

    // Writes each data entry of the step to its own file next to the descriptor
    def writeStepInput(stepInput: CommandStepParsingInput[_], stepIndex: Int) = {
      val dynamicVariablesToDataPath = stepInput.dynamicVariablesToData.toSeq.zipWithIndex.map {
        case ((dynamicVariables, data), i) =>
          // For example, inputPath "/tmp/in.json", step 1 and entry 0 give "in_1_0" in /tmp. Only
          // the bare name is stored, so `read` resolves it against the descriptor's directory.
          val fileName = s"${inputFileName}_${stepIndex}_${i}"
          val filePath = inputDirectoryPath.resolve(fileName)
          FileUtils.writeStringToFile(filePath.toFile, data.toString, ENCODING)
          dynamicVariables -> fileName
      }

      CommandStepParsingInputDescriptor(dynamicVariablesToDataPath.toMap)
    }

    val stepDescriptors = input.steps.zipWithIndex.map {
      case (stepInput, i) => writeStepInput(stepInput, i)
    }

    val inputDescriptor = CommandParsingInputDescriptor(stepDescriptors)
    FileUtils.writeStringToFile(new File(inputPath), inputDescriptor.toJson.prettyPrint)
  }

  private def resolveInputDirectory(inputPath: String): Path = {
    // A relative path is made absolute first, so a bare file name still gets a parent: the working
    // directory.
    Paths.get(inputPath).toAbsolutePath.getParent
  }

  private def toInput(descriptor: CommandParsingInputDescriptor,
    inputDirectoryPath: Path): CommandParsingInput = {

    val steps = descriptor.steps.map { stepDescriptor =>
      val dynamicVariablesToData = stepDescriptor.dynamicVariablesToDataPath.mapValues { dataPath =>
        val dataPathFile = new File(dataPath)
        val dataFile = if (!dataPathFile.isAbsolute) {
          inputDirectoryPath.resolve(dataPath).toFile
        } else {
          dataPathFile
        }

        FileUtils.readFileToString(dataFile, ENCODING)
      }

      // Forcing the view makes the files be read here, not again on each later lookup.
      CommandStepParsingInput(dynamicVariablesToData.view.force)
    }

    CommandParsingInput(steps)
  }
}

object FileCommandParsingInputDao {

  private val ENCODING = "UTF-8"

  case class CommandParsingInputDescriptor(steps: Seq[CommandStepParsingInputDescriptor])

  /**
   * Keys are whole variable maps, so two entries with equal variables collapse into one.
   */
  case class CommandStepParsingInputDescriptor(dynamicVariablesToDataPath: Map[Map[String, String], String])

  implicit object CommandStepParsingInputDescriptorFormat
      extends RootJsonFormat[CommandStepParsingInputDescriptor] {
    /**
     * JSON object keys must be strings, so each map-keyed entry becomes an array element holding
     * both its variables and its path.
     */
    override def write(obj: CommandStepParsingInputDescriptor): JsValue = {
      val objects = obj.dynamicVariablesToDataPath.toVector.map {
        case (variables, path) => JsObject(VARIABLES -> variables.toJson, PATH -> path.toJson)
      }
      JsArray(objects)
    }

    override def read(json: JsValue): CommandStepParsingInputDescriptor = json match {
      case JsArray(array: Seq[JsValue]) =>
        val tuples = array.map { obj =>
          // A missing field or a non-array value causes a MatchError, which `read` turns into the
          // raw-input fallback.
          val Seq(rawVariables, rawPath) = obj.asJsObject.getFields(VARIABLES, PATH)
          rawVariables.convertTo[Map[String, String]] -> rawPath.convertTo[String]
        }

        CommandStepParsingInputDescriptor(tuples.toMap)
    }

    private val VARIABLES = "variables"
    private val PATH = "path"
  }

}
