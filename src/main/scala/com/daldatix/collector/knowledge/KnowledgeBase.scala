/*
 * Compiles collector commands from two directory trees into an in-memory set that callers can
 * query and that can be rebuilt on demand. Reloads take the write side of the inherited
 * readers-writer lock and replace the whole set. Queries take the read side and get a snapshot
 * wrapped in CollectorCommands. A command from the override tree replaces any main-tree command
 * with the same name. The configuration object resolves the main path, and the factory wires in
 * the DSL compiler, the file reader and, optionally, a loader actor.
 */
package com.daldatix.collector.knowledge

import java.io.File
import java.nio.file.Path
import java.util.Properties

import akka.actor.ActorRefFactory
import com.amazonaws.util.StringInputStream
import com.daldatix.collector.commands.dsl.{CollectorCommandDslCompiler, CollectorCommandDslCompilerFactory}
import com.daldatix.collector.commands.{CollectorCommand, CollectorCommandType}
import com.daldatix.collector.env.CollectorConfiguration
import com.daldatix.collector.knowledge.KnowledgeBase._
import com.daldatix.collector.loggers._
import com.daldatix.utils.common.boot.Environment
import com.daldatix.utils.common.concurrency.ReadersWriterLockHelper
import com.daldatix.utils.common.filesystem.FileUtils
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging
import org.apache.commons.io.FilenameUtils
import org.slf4j.Logger

import scala.util.{Failure, Success}
import scala.util.control.NonFatal

/**
  * Holds the knowledge that can be read and reloaded on demand.
  * Both reading and reloading request can be invoked in a thread safe manner.
  */
class KnowledgeBase(mainPath: String,
                    overridePath: String,
                    commandsCompiler: CollectorCommandDslCompiler,
                    knowledgeReader: KnowledgeReader) extends StrictLogging with ReadersWriterLockHelper {
  private val knowledgeLogger: Logger = IndLoggers.knowledgeLogger

  /**
   * The set is never changed in place; each reload assigns a new one. It starts empty, so ready()
   * is false until a reload finds at least one command.
   */
  @volatile private var commands: Set[CollectorCommand] = Set.empty

  /**
   * Being lazy, this is read once, on the first reload's log line, and is not read again on later
   * reloads. If the file read yields nothing, all three fields become "Unknown". Any single
   * missing key falls back to "Unknown" on its own.
   */
  private lazy val knowledgeBaseVersion: KnowledgeBaseVersion = {
    knowledgeReader.readFile(s"$mainPath/$VERSION_PROPERTIES_PATH").map { contents =>
      val properties = new Properties()
      properties.load(new StringInputStream(contents))

      KnowledgeBaseVersion(
        version = properties.getProperty("daldatix.knowledge.version", UNKNOWN_VERSION),
        revision = properties.getProperty("daldatix.knowledge.revision", UNKNOWN_VERSION),
        buildDate = properties.getProperty("daldatix.knowledge.buildDate", UNKNOWN_VERSION))
    }.getOrElse(KnowledgeBaseVersion(UNKNOWN_VERSION, UNKNOWN_VERSION, UNKNOWN_VERSION))
  }

  def ready(): Boolean = read {
    commands.nonEmpty
  }

  /**
    * Reloads the knowledge that resides in the local file system.
    * When there are two commands with the same name, the command that belongs to the dynamic knowledge gets selected.
    * If both commands belong to the same knowledge (both dynamic knowledge or both predefined knowledge) then
    * choose arbitrarily one of them.
    */
  def reloadKbEntities(): Unit = write {
    logger.info("Reloading knowledge base")

    val knowledgeBaseCommands = readCommandsFromFileSystem(mainPath)
    val knowledgeOverwriteCommands = readCommandsFromFileSystem(overridePath)
    val knowledgeOverwriteCommandsNames = knowledgeOverwriteCommands.map(_.meta.name)

    // For example, main {A, B} and override {B, C} give {B from override, C, A}. A main-tree
    // command is dropped whenever the override tree has any command with its name.
    val dynamicCommands = knowledgeOverwriteCommands ++
      knowledgeBaseCommands.filterNot { command =>
        knowledgeOverwriteCommandsNames.contains(command.meta.name)
      }

    // Covers the above described corner cases; such a scenario is not considered to be a normal usage therefore
    // there is no preference which commands gets selected as long as only one command is selected
    val nameToCommands: Map[String, Set[CollectorCommand]] = dynamicCommands.groupBy(_.meta.name)
    // After the filter above, a name can still map to several commands only if they all come from
    // the same tree.
    val (duplicateCommands, uniqueCommands) = nameToCommands.partition { case (name, commands) =>
      commands.size > 1
    }

    val arbitrarySelectedCommands = duplicateCommands.map { case (name, commands) =>
      logger.error(s"More than one command (${commands.size}) appears with the name '$name'; " +
        s"one of these commands is arbitrarily chosen to be used")
      commands.head
    }

    // Each name now contributes exactly one command: either its single entry or the one taken by
    // head.
    commands = (uniqueCommands.values.flatten ++ arbitrarySelectedCommands).toSet

    logger.info(s"Knowledge base reloaded. KB size = ${commands.size}, $knowledgeBaseVersion")
    logCommands(CollectorCommandType.Interrogation)
    logCommands(CollectorCommandType.Monitoring)
    logCommands(CollectorCommandType.Backup)
  }

  def getCommands(): CollectorCommands = read {
    new CollectorCommands(commands)
  }

  /**
   * compileFile turns each failed file into None, and flatten drops those. A broken file therefore
   * only loses its own command and never aborts the reload.
   */
  protected def readCommandsFromFileSystem(root: String): Set[CollectorCommand] = {
    FileUtils.walkFileTreeAndParse(root, compileFile, isKnowledgeBaseFile).flatten
  }

  /**
   * getExtension returns the text after the last dot, and the comparison is case-sensitive.
   * "x.ind" matches, while "x.IND" and "x.ind.bak" do not.
   */
  private def isKnowledgeBaseFile(file: Path): Boolean = EXTENSION == FilenameUtils.getExtension(file.toString)

  private def compileFile(file: Path, text: String): Option[CollectorCommand] = {
    logger.info(s"Compiling file '$file'")

    // Compile errors returned as a Failure are handled by the match. Exceptions thrown by compile
    // itself are caught here, so both cases end up as None.
    try {

      commandsCompiler.compile(text) match {
        case Success(command) =>
          logger.info(s"Compiled '${command.meta.name}' command from '$file'")
          Some(command)

        case Failure(e) =>
          logger.error(s"Failed to compile a command from '$file'", e)
          None
      }

    } catch {
      case NonFatal(e) =>
        logger.error(s"Encountered an unexpected exception while compiling a command from '$file'", e)
        None
    }
  }

  /**
   * Counts come from getCommands(), so they describe the set just assigned by reloadKbEntities.
   */
  private def logCommands(commandType: CollectorCommandType) = {
    val commands = getCommands().query(new KbCollectorCommandTypeQueryCriteria(commandType))
    logger.info(s"${commandType.name} commands = ${commands.size}")
    logger.info(s"${commandType.name} commands names = ${commands.map(command => command.meta.name)}")
  }
}

object KnowledgeBase {
  private val EXTENSION = "ind"
  private val VERSION_PROPERTIES_PATH = "meta/knowledge-version.properties"
  private val UNKNOWN_VERSION = "Unknown"
}

case class KnowledgeBaseConfiguration(mainPath: String, overridePath: String)

object KnowledgeBaseConfiguration {
  def apply(environment: Environment,
            collectorConfiguration: CollectorConfiguration): KnowledgeBaseConfiguration = {

    // Only the main path is resolved; the override path is passed through unchanged and never
    // created.
    def readOrCreateMainPath(environment: Environment,
                             collectorConfiguration: CollectorConfiguration): String = {
      // An absolute path is used as is and never created; a relative one is resolved under
      // daldatixHome and created if absent.
      if (new File(collectorConfiguration.knowledgeBasePath).isAbsolute) {
        collectorConfiguration.knowledgeBasePath
      } else {
        val knowledgePath = new File(environment.daldatixHome, collectorConfiguration.knowledgeBasePath)
        if (!knowledgePath.exists) {
          knowledgePath.mkdirs()
        }
        knowledgePath.toString
      }
    }

    new KnowledgeBaseConfiguration(
      mainPath = readOrCreateMainPath(environment, collectorConfiguration),
      overridePath = collectorConfiguration.knowledgeOverwritePath)
  }
}

class KnowledgeBaseFactory() {
  def create(mainPath: String, overridePath: String,
             context: ActorRefFactory, metricMeasurer: MetricMeasurer): KnowledgeBase = {

    // The base is built first so that the loader actor can be handed this same instance along with
    // both paths.
    val kb = create(mainPath, overridePath)
    // Akka requires child names to be unique within one context, so this overload can run only
    // once per context.
    context.actorOf(KnowledgeBaseLoaderActor.props(kb, mainPath, overridePath, metricMeasurer), "kb-loader-actor")
    kb
  }

  def create(mainPath: String, overridePath: String): KnowledgeBase = {
    val dslCompiler: CollectorCommandDslCompiler = CollectorCommandDslCompilerFactory.createFullCompiler()
    val knowledgeReader = new KnowledgeReader()
    new KnowledgeBase(mainPath, overridePath, dslCompiler, knowledgeReader)
  }
}

case class KnowledgeBaseVersion(version: String, revision: String, buildDate: String) {
  /**
   * This text appears in the "Knowledge base reloaded" log line, for example "version = Unknown,
   * rev = Unknown, from Unknown" when no properties file was found.
   */
  override def toString: String = "version = " + version + ", rev = " + revision + ", from " + buildDate
}
