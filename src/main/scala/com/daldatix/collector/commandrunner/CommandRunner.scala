/*
 * Runs collector command sources from the command line, either against saved parsing input or
 * against a live device. The parse-only, compile-only and test paths compile a single source and
 * hand it to the parser executor or the parsing tester. A full-command run builds one DeviceInfo
 * from the IP, ports and injected tags. Then, for each source, it creates fresh connectors,
 * interrogates the device for tags and runs either one compiled command or every monitoring
 * command of a directory knowledge base through short-lived actors, blocking on each reply with
 * Await. Outcomes go only to the logger. The interrogation counter is shared by all runs of one
 * instance and keeps actor names distinct.
 */
package com.daldatix.collector.commandrunner

import java.io.File
import java.net.InetAddress
import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.atomic.AtomicInteger

import akka.actor.ActorSystem
import akka.pattern._
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.daldatix.apidata.collector.clients.{Credentials, HttpCredentials, SshCredentials}
import com.daldatix.apidata.device.{DeviceInfo, IntDeviceParameter, ParameterGroup}
import com.daldatix.apidata.metrics.{LiveConfigTags, Metric}
import com.daldatix.collector.actors.CommandActor.{ExecuteCommand => ExecuteMonitoringCommand}
import com.daldatix.collector.actors.Interrogator.{InterrogatorFailedResult, InterrogatorResult, InterrogatorSuccessResult, StartInterrogation}
import com.daldatix.collector.actors._
import com.daldatix.collector.actors.interrogation.BasicInterrogation
import com.daldatix.collector.actors.messages.{CollectionCommandSuccess, CollectionCommandFailure, CollectionCommandResultMessage}
import com.daldatix.collector.commandrunner.testing.CommandParsingTester
import com.daldatix.collector.commands._
import com.daldatix.collector.commands.connectors._
import com.daldatix.collector.commands.connectors.copy.CopyActor.{CopyConnectionDetails, CopyProtocol}
import com.daldatix.collector.commands.connectors.http.HttpConfig
import com.daldatix.collector.commands.connectors.http.HttpActor.{HttpProtocol, HttpsConnectionDetails}
import com.daldatix.collector.commands.connectors.messages.ConnectionDetails
import com.daldatix.collector.commands.connectors.ssh.SshActor.{SshConnectionDetails, SshProtocol}
import com.daldatix.collector.commands.connectors.ssh.SshConfiguration._
import com.daldatix.collector.commands.dsl.CollectorCommandDslCompiler
import com.daldatix.collector.commands.execution._
import com.daldatix.collector.commands.remote._
import com.daldatix.collector.knowledge.{CollectorCommands, KnowledgeBaseFactory}
import com.daldatix.collector.recording.CommandRecorder
import com.daldatix.collector.{CommandFailure, GenericFailure}
import com.daldatix.utils.common.filesystem.BlockingFileWriter
import com.daldatix.utils.common.instrument.measures.EmptyMeasurer
import com.typesafe.scalalogging.Logger
import spray.json._

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
 * Executes a command file
 */
class CommandRunner(logger: Logger,
                    recorder: Option[CommandRecorder],
                    system: ActorSystem,
                    materializer: ActorMaterializer,
                    commandsCompiler: CollectorCommandDslCompiler,
                    parsingInputDao: FileCommandParsingInputDao,
                    parserExecutor: CommandParserExecutor,
                    parsingTester: CommandParsingTester,
                    knowledgeBaseFactory: KnowledgeBaseFactory,
                    connectorsFactory: ConnectorsFactory,
                    interrogationTimeout: FiniteDuration,
                    stepTimeout: FiniteDuration) {

  import CommandRunner._

  /**
   * Implicit ExecutionContext for the mapTo, map and Future.sequence calls on ask replies in this
   * class.
   */
  implicit val dispatcher = system.dispatcher

  /**
   * Counts the interrogations of this run; each source of a full-command run has its own, and its
   * number is in the names of the source's command actors.
   */
  private val interrogations = new AtomicInteger()

  /**
   * When the input file yields nothing, readInput logs an error and no parsing runs.
   */
  def parseOnly(sourceFile: File, inputFile: File, timeout: FiniteDuration): Unit = {
    logger.info(s"Reading input from $inputFile")
    readInput(inputFile).foreach(input => parseOnly(sourceFile, input, timeout))
  }

  /**
   * A compile failure is already logged by compileSingleCommand, so map simply skips execution.
   * The execution result is logged and the mapped Try is dropped.
   */
  def parseOnly(sourceFile: File, input: CommandParsingInput, timeout: FiniteDuration): Unit = {
    compileSingleCommand(sourceFile).map { command =>
      logger.info(s"Running '${command.meta.name}'")

      val result = parserExecutor.execute(command, input, timeout, recorder)
      logCommandExecution(result)
    }
  }

  def compileOnly(sourceFile: File): Unit = {
    compileSingleCommand(sourceFile).foreach(command => logger.info(s"'${command.meta.name}' compiles"))
  }

  /**
   * All sources share the same device info and connection details, but each source gets its own
   * connectors and interrogation.
   */
  def fullCommand(source: Set[File], ip: InetAddress, credentials: Set[Credentials],
                  ports: Map[ConnectorProtocol, Int], tagsToInject: Map[String, String], backupDir: Option[String]): Unit = {
    // Only the SSH and HTTP protocols have cases here: the SSH port is stored under the SSH port
    // key and the HTTP port under the HTTPS port key.
    val portsConfig = ports.map {
      case (SshProtocol, port) => (SSH_PORT, IntDeviceParameter(SSH_PORT, port, ParameterGroup.SSH_CONNECTION))
      case (HttpProtocol, port) => (HttpConfig.HTTPS_PORT, IntDeviceParameter(HttpConfig.HTTPS_PORT, port, ParameterGroup.HTTPS_CONNECTION))
    }

    // The textual IP address fills the first three DeviceInfo fields; the injected tags become the
    // device's starting tags.
    val deviceInfo = DeviceInfo(ip.getHostAddress, ip.getHostAddress, ip.getHostAddress, portsConfig, tagsToInject)

    // Built once from the credentials and reused for every source's interrogation.
    val connectionDetails = toConnectionDetails(credentials)

    source.foreach(source => {
      // Connectors for SSH, HTTP and copy are always created, even when no port is given for a
      // protocol; each source gets its own, so its interrogation connects as in a run of its own.
      val connectors = connectorsFactory.create(
        portsConfig,
        system,
        Set(SshProtocol, HttpProtocol, CopyProtocol))

      // The finally block disconnects the connectors even when compilation, interrogation or
      // execution throws.
      try {
        // A directory is treated as a whole knowledge base with full interrogation. A single file
        // gets only the basic interrogation before its one command runs.
        if (source.isDirectory) {
          runDirectory(source, deviceInfo, connectors, connectionDetails)
        } else {
          // Both steps return Try, so a compile failure or a failed interrogation skips the
          // command without throwing.
          compileSingleCommand(source).foreach(command => {
            executeHardcodedInterrogation(deviceInfo, connectors, connectionDetails).foreach(info => {
              logCommandExecution(executeCommand(command, info, connectors, backupDir))
            })
          })
        }
      } finally {
        // Each connector is told to disconnect before the next source creates its own.
        connectors.values.foreach(_.disconnect().tell())
      }
    })
  }

  /**
   * A missing input is logged by readInput and no test case is written.
   */
  def createTest(sourceFile: File, inputFile: File, caseName: String, timeout: FiniteDuration): Unit = {
    readInput(inputFile).foreach(input => {
      parsingTester.createTestCase(sourceFile.toPath, input, caseName, timeout)
    })
  }

  def test(sourceFile: File, specificCase: Option[String], timeout: FiniteDuration): Unit = {
    parsingTester.runTest(sourceFile.toPath, timeout, specificCase = specificCase)
  }

  /**
   * Once the actor system is terminated, no further command, interrogation or connector actors can
   * be created by this runner.
   */
  def terminate(): Unit = {
    system.terminate()
  }

  /**
   * Maps an absent input to a logged error, so callers only need foreach.
   */
  private def readInput(inputFile: File): Option[CommandParsingInput] = {
    parsingInputDao.read(inputFile.getAbsolutePath) match {
      case Some(input) => Some(input)
      case None =>
        logger.error(s"No input found in $inputFile")
        None
    }
  }

  /**
   * Returns the compiler's Try unchanged. A failure is logged here but still returned, so callers
   * can skip the command.
   */
  private def compileSingleCommand(sourceFile: File): Try[CollectorCommand] = {
    logger.info(s"Compiling '$sourceFile'")

    // Reading the source text from the file
    val source = scala.io.Source.fromFile(sourceFile)
    // getLines strips line terminators and mkString rejoins them with "\n". A file with CRLF
    // endings therefore compiles with plain newlines and no trailing newline.
    val sourceText = try source.getLines().mkString("\n") finally source.close()

    // Compile commands
    val compiledSource = commandsCompiler.compile(sourceText)

    compiledSource.failed.foreach(failure => {
      logger.error(s"Couldn't compile source file", failure)
    })

    compiledSource
  }

  /**
   * Runs the basic interrogation with an empty command set and time 0. Success only needs at least
   * one successful interrogation command, so even an interrogator failure result with some
   * successes yields updated device info.
   */
  private def executeHardcodedInterrogation(deviceInfo: DeviceInfo, connectors: Map[ConnectorProtocol, ConnectorRef], connectionDetails: Map[ConnectorProtocol, ConnectionDetails]): Try[DeviceInfo] = {
    // Running basic interrogation commands to get device tags
    Try(
      executeInterrogationCommands(new CollectorCommands(Set()), deviceInfo, 0, connectors, connectionDetails, BasicInterrogation)
    ).transform(
      interrogationResult => if (interrogationResult.successes.nonEmpty) {
        // Interrogation tags override injected tags on equal keys: injected vendor=x plus found
        // vendor=y gives vendor=y.
        val updatedTags = deviceInfo.tags ++ interrogationResult.tags
        // Adding deviceInfo.tags again changes nothing, because updatedTags already contains them.
        Success(deviceInfo.copy(tags = deviceInfo.tags ++ updatedTags))
      } else {
        interrogationResult.failures.foreach(fail => {
          logger.error(s"Couldn't connect to device '$deviceInfo'. cmd=[${fail.commandName}]", fail.cause)
        })
        logger.error("Interrogation failed - no tags found. Consider re-running with --verbose.")
        Failure(GenericFailure(s"Failure to communicate with device $deviceInfo"))
      },
      throwable => {
        logger.error(s"Couldn't connect to device '$deviceInfo'.", throwable)
        logger.error("Interrogation failed - no tags found. Consider re-running with --verbose.")
        Failure(GenericFailure(s"Failure to communicate with device $deviceInfo"))
      }

    )
  }

  private def logCommandExecution(result: Try[CommandExecutionResult]): Unit = {
    result match {
      case Success(r) =>
        logCommandSuccessfulResult(r)
      case Failure(e) =>
        logger.error(s"Command execution failure", e)
    }
  }

  /**
   * Writes a human-readable dump whose shape depends on the result type. A blank line is logged
   * after each result to separate consecutive ones.
   */
  private def logCommandSuccessfulResult(result: CommandExecutionResult): Unit = {
    logger.info("Command output:")

    import org.json4s._
    import org.json4s.jackson.JsonMethods._

    result match {
      case InterrogationCommandExecutionResult(tags, _) =>
        logger.info(s"Found ${tags.size} tags:")
        tags.foreach(item => logger.info(s"${item._1} = ${item._2}"))

      case MonitoringCommandExecutionResult(metrics, _) =>
        logger.info(s"Found ${metrics.size} metrics:")
        metrics.foreach(metric => {
          // A metric without the im.name tag is only warned about; its tags and value are not
          // logged.
          metric.tags.get("im.name") match {
            case Some(metricName) =>
              // These tags are hidden from the printed tag list; every other tag is shown as key =
              // value.
              val tagsToIgnore = Seq(
                Metric.MetricNameTag,
                Metric.TsDataTypeTag,
                Metric.TsStepTag,
                "step",
                LiveConfigTags.DISPLAY_TYPE_TAG,
                LiveConfigTags.LIVE_CONFIG_TAG,
                LiveConfigTags.IDENTITY_TAGS_TAG,
                LiveConfigTags.DISPLAY_NAME_TAG)
              val tags = metric.tags
                .filterKeys(!tagsToIgnore.contains(_))
                .map(item => s"${item._1} = ${item._2}")
                .mkString(", ")

              // A Double is right-aligned in 15 characters with two decimals, so 3.14159 prints as
              // "           3.14". A json4s value is pretty-printed. A spray-json value is first
              // rendered compactly, then reparsed with json4s to be pretty-printed. Anything else
              // is interpolated as it is.
              val metricValS = metric.value match {
                case d: Double => f"$d%15.2f"
                case j: JValue => pretty(render(j)) // JSON output
                case j: JsValue => pretty(render(parse(j.compactPrint))) // JSON output
                case other => other
              }

              logger.info(s"Metric Name: $metricName ||| Tags: $tags ||| Value: $metricValS")
            case None => logger.warn("Warning: im.name tag not found!")
          }
        })

      case BackupCommandExecutionResult(content, _) =>
        logger.info(s"Copied content [Remote -> Local]: '${content.toString}'")

      case other => logger.info(s"$other")
    }

    logger.info("")
  }

  /**
   * Builds a knowledge base from the directory's absolute path and reloads it, which compiles the
   * sources. It runs full interrogation, and runs monitoring only if interrogation succeeded.
   */
  private def runDirectory(sourcesDirectory: File, deviceInfo: DeviceInfo, connectors: Map[ConnectorProtocol, ConnectorRef], connectionDetails: Map[ConnectorProtocol, ConnectionDetails]): Unit = {
    val kb = knowledgeBaseFactory.create(sourcesDirectory.toPath.toAbsolutePath.toString, "")

    logger.info(s"Compiling sources in '$sourcesDirectory'")
    kb.reloadKbEntities()

    logger.info("Running interrogation commands")
    val interrogationResults = executeInterrogationCommands(kb.getCommands(), deviceInfo, System.currentTimeMillis(), connectors, connectionDetails, interrogation.FullInterrogation)
    // Both branches only log, and both print the tags found so far. Successes and failures are
    // logged afterwards in either case.
    interrogationResults match {
      case InterrogationExecutionsSuccess(tags, _, _) => {
        logger.info(s"Interrogation success. Tags found: ${interrogationResults.tags}")
      }
      case InterrogationExecutionsFailure(tags, _, _, failure) => {
        logger.error(s"Interrogation failed. Tags found: ${interrogationResults.tags}", failure)
      }
    }
    logInterrogationSuccesses(interrogationResults.successes)
    logFailures("Interrogation", interrogationResults.failures)

    // True only for InterrogationExecutionsSuccess; a failed interrogation ends the directory run
    // here.
    if (interrogationResults.isSuccess) {

      logger.info("Running monitoring commands")
      // Monitoring commands are selected by the injected tags merged with the found tags, with
      // found tags winning on equal keys.
      val monitoringResults = executeMonitoringCommands(kb, deviceInfo.copy(tags = deviceInfo.tags ++ interrogationResults.tags), connectors)

      if (monitoringResults.successfulResults.isEmpty)
        logger.info("No monitoring results")
      else {
        logMonitoringResults(monitoringResults)
      }
      logFailures("monitoring", monitoringResults.failures)
    }
  }

  /**
   * Creates one top-level Interrogator actor per call, sends it StartInterrogation and blocks for
   * the reply. If no reply arrives within interrogationTimeout, Await throws; the actor is stopped
   * in either case.
   */
  private def executeInterrogationCommands(commands: CollectorCommands, deviceInfo: DeviceInfo, time: Long, connectors: Map[ConnectorProtocol, ConnectorRef], connectionDetails: Map[ConnectorProtocol, ConnectionDetails], interrogationStrategy: interrogation.InterrogationStrategy): InterrogationExecutionsResult = {
    def translateSuccesses
    (successes: Seq[Interrogator.InterrogationCommandSuccess]): Map[String, Map[String, String]] = {
      // Keyed by command name; if two successes share a name, the later one wins.
      successes.map(s => (s.commandName, s.tags)).toMap
    }

    def translateFailures(failures: Seq[CommandFailure]): Set[CommandFailure] = {
      failures.toSet
    }

    // The ask timeout equals the Await limit, so both expire together.
    implicit val timeout = Timeout(interrogationTimeout)
    implicit val metricMeasurer = EmptyMeasurer

    // Akka requires this name to be unique among live top-level actors, and frees a stopped one's
    // name only later, so it is derived from the device IP and the interrogation's number.
    val interrogator = system.actorOf(Interrogator.props(
      interrogationStrategy,
      deviceInfo,
      connectors,
      None,
      _ => false,
      Set()),
      s"interrogator-${deviceInfo.ipAddress}-${interrogations.incrementAndGet()}")

    // mapTo fails the future with a ClassCastException if the reply is not an InterrogatorResult.
    val interrogationResultFuture = (interrogator ? StartInterrogation(commands, connectionDetails)).mapTo[InterrogatorResult]

    try Await.result(interrogationResultFuture, interrogationTimeout) match {
      case InterrogatorSuccessResult(tags, successes, failures) =>
        InterrogationExecutionsSuccess(tags, translateSuccesses(successes), translateFailures(failures))
      case InterrogatorFailedResult(tags, _, successes, failures, t) =>
        InterrogationExecutionsFailure(tags, translateSuccesses(successes), translateFailures(failures), t)
    } finally system.stop(interrogator)
  }

  /**
   * Starts one CommandActor per selected monitoring command and asks all of them at once. It then
   * waits once for the combined future, with a budget derived from the total step count.
   */
  private def executeMonitoringCommands(kb: com.daldatix.collector.knowledge.KnowledgeBase, deviceInfo: DeviceInfo, connectors: Map[ConnectorProtocol, ConnectorRef]): MonitoringExecutionsResult = {

    val commands = kb.getCommands().getMonitoring(deviceInfo.tags)

    val timeoutDuration = calcTotalTimeout(commands)
    implicit val timeout = Timeout(timeoutDuration)

    // Mapping over a Set of commands gives a Set of futures. Each ask is a distinct future, so
    // none are merged.
    val results: Set[Future[CollectionCommandResultMessage]] = commands.map(command => {
      logger.info(s"Running '${command.meta.name}'")

      // Actor names combine device id, command name and the source's interrogation number, so
      // names stay distinct per command and per source.
      val executor = system.actorOf(CommandActor.props(recorder)(EmptyMeasurer), CommandActor.name(deviceInfo.deviceId, command.meta.name) + s"-${interrogations.get}")

      (executor ? ExecuteMonitoringCommand(connectors, command, deviceInfo)).mapTo[CollectionCommandResultMessage]
    })

    // Future.sequence completes only when every ask has replied. A single ask timeout fails the
    // whole future, and Await then throws.
    val resultFuture = Future.sequence(results).map(set => {
      val successes = set.collect { case r: CollectionCommandSuccess => r }
      val failures = set.collect { case r: CollectionCommandFailure => r.failure }

      // Only monitoring results are expected from these replies. The map is keyed by command name.
      val metrics = successes.map(success => success.commandResult match {
        case monitoringResult: MonitoringCommandExecutionResult => (success.command.meta.name, monitoringResult)
      }).toMap

      MonitoringExecutionsResult(metrics, failures)
    })

    Await.result(resultFuture, timeoutDuration)
  }

  /**
   * Only backup commands change. Each step whose remote part is an undesignated copy is pointed at
   * the directory <backup target>/<command name>, which is created on disk first. Other commands
   * are returned as they are.
   */
  private def resolveRawCommand(command: CollectorCommand, backupDir: Option[String]): CollectorCommand = {
    def resolveSteps(step: CollectorBackupCommandStep[_],
                     backupDir: Option[String],
                     command: CollectorBackupCommand): CollectorBackupCommandStep[_] = {
      step.copy(remote = step.remote match {
        case copyContent: UndesignatedCopyOperation => {
          // resolveBackupTarget runs once per such step. Without backupDir, each step therefore
          // gets its own new temporary directory.
          val contentPath = resolveBackupTarget(command, backupDir).resolve(s"${command.meta.name}")
          contentPath.toFile.mkdirs()
          copyContent.designate(contentPath.toUri)
        }
        case other: RemoteOperation => other
      })
    }

    def resolveBackupCommand(command: CollectorBackupCommand, backupDir: Option[String]): CollectorBackupCommand = {
      command.copy(steps = command.steps.map(step => resolveSteps(step, backupDir, command)))
    }

    command match {
      case backup: CollectorBackupCommand => resolveBackupCommand(backup, backupDir)

      case _ => command
    }
  }

  /**
   * Uses the given directory, or creates a fresh temporary directory with the shown prefix. mkdirs
   * is a no-op when the directory already exists.
   */
  private def resolveBackupTarget(command: CollectorCommand, backupDir: Option[String]): Path = {
    def tempBackupPath: Path = {
      Files.createTempDirectory("com.daldatix.CommandRunnerBackup.")
    }

    val backupPath = backupDir match {
      case Some(designatedDir) => Paths.get(designatedDir)
      case None => tempBackupPath
    }

    backupPath.toFile.mkdirs()

    backupPath
  }

  /**
   * Runs one command through its own CommandActor. A success reply is post-processed, and a
   * failure reply becomes a Failure. Any non-fatal exception, including an ask or Await timeout or
   * an actor-creation error, is wrapped as a CommandFailure under the command's name.
   */
  private def executeCommand(command: CollectorCommand,
                             deviceInfo: DeviceInfo,
                             connectors: Map[ConnectorProtocol, ConnectorRef],
                             backupDir: Option[String]): Try[CommandExecutionResult] = {
    // One command with 3 steps and a 10-second step timeout gets 30 seconds. A 0-step budget would
    // still be raised to the 5-second floor.
    val timeoutDuration = calcTotalTimeout(Set(command))
    implicit val timeout = Timeout(timeoutDuration)

    val resolved = resolveRawCommand(command, backupDir)

    try {
      logger.info(s"Running '${resolved.meta.name}'")

      // Named as in executeMonitoringCommands, so a command that another source also runs gets a
      // name of its own.
      val executor = system.actorOf(CommandActor.props(recorder)(EmptyMeasurer), CommandActor.name(deviceInfo.deviceId, resolved.meta.name) + s"-${interrogations.get}")
      val resFuture = (executor ? ExecuteMonitoringCommand(connectors, resolved, deviceInfo))
        .mapTo[CollectionCommandResultMessage]
        .map {
          case s: CollectionCommandSuccess => Success(commandExecutionResultProcessing(resolved, s.commandResult, backupDir))
          case f: CollectionCommandFailure => Failure(f.failure)
        }

      Await.result(resFuture, timeoutDuration)
    } catch {
      case NonFatal(e) =>
        Failure(
          CommandFailure(resolved.meta.name, GenericFailure("An unexpected error occurred", Some(e))))
    }
  }

  /**
   * For a backup command whose last step is SSH or HTTP, the output is text rather than copied
   * files. It is written to <backup target>/<command name>, and the result's content is replaced
   * by a map from the command name to that path.
   */
  private def commandExecutionResultProcessing(command: CollectorCommand,
                                               executionResult: CommandExecutionResult,
                                               backupDir: Option[String]): CommandExecutionResult = {
    def isContentOutput(command: CollectorCommand): Boolean = {
      command.steps.last.remote match {
        case ssh: SshOperation => true
        case http: HttpOperation => true
        case _ => false
      }
    }

    executionResult match {
      case BackupCommandExecutionResult(content, bytes) if (isContentOutput(command)) =>
        // The content is cast to a sequence and joined with ", ", so Seq("a", "b") is written as
        // "a, b".
        val output = content.asInstanceOf[Seq[_]].mkString(", ")
        val target = resolveBackupTarget(command, backupDir).resolve(command.meta.name)
        BlockingFileWriter.write(target.toString, output)
        BackupCommandExecutionResult(Map(command.meta.name -> target), bytes)
      case other: CommandExecutionResult => other
    }
  }

  /**
    * Transforms the set of credentials into the connection details the connector actors need to receive.
    */
  private def toConnectionDetails(credentials: Set[Credentials]): Map[ConnectorProtocol, ConnectionDetails] = {
    // SSH credentials serve both the SSH and the copy connector. HTTP credentials go only to HTTP.
    def getSshConnectionDetails(): SshConnectionDetails = SshConnectionDetails(
      credentials.collect { case ssh: SshCredentials => ssh })

    def getHttpCredentials(): HttpsConnectionDetails = HttpsConnectionDetails(
      credentials.collect { case http: HttpCredentials => http })

    def getCopyConnectionDetails(): CopyConnectionDetails = CopyConnectionDetails(
      credentials.collect { case ssh: SshCredentials => ssh })

    // Every protocol gets an entry, even when its credential set is empty.
    Map(SshProtocol -> getSshConnectionDetails(), HttpProtocol -> getHttpCredentials(), CopyProtocol -> getCopyConnectionDetails())
  }

  /**
   * Each failure is printed as the messages of its cause chain joined by " --- ". For example,
   * "cmd failed" caused by "timeout" prints as "cmd failed --- timeout". Identical lines collapse
   * because they are collected in a Set.
   */
  private def logFailures(commandType: String, failures: Set[CommandFailure]): Unit = {
    if (failures.isEmpty) {
      logger.info(s"No $commandType commands failed")
    } else {
      val header = s"The following $commandType commands failed:\n"
      val lines = failures.map(failure => {
        Iterator.iterate[Throwable](failure)(_.getCause).takeWhile(_ != null).map(thrown => thrown.getMessage).mkString(" --- ")
      })

      logger.info(header + lines.mkString("\n"))
    }
  }

  private def logMonitoringResults(monitoringResults: MonitoringExecutionsResult): Unit = {
    logger.info("Monitoring result:")
    monitoringResults.successfulResults.foreach(nr => {
      val name = nr._1
      val result = nr._2
      logger.info(s"Command: '$name'")
      logCommandSuccessfulResult(result)
    })
  }

  /**
   * The header is logged even when there are no successes.
   */
  private def logInterrogationSuccesses(successes: Map[String, Map[String, String]]): Unit = {
    val header = "Interrogation commands successes:\n"
    val interrogationResultLines = successes.map(nr => {
      val name = nr._1
      val tags = nr._2
      s"Command: '$name' output: $tags"
    })
    logger.info(header + interrogationResultLines.mkString("\n"))
  }

  /**
   * Multiplies the total step count of all commands by stepTimeout, with 5 seconds as the floor.
   * Commands with 2, 1 and 4 steps at 10 seconds per step give 70 seconds; an empty set gives 0
   * and so 5 seconds.
   */
  private def calcTotalTimeout(commands: Set[CollectorCommand]): FiniteDuration = {
    def max(d1: FiniteDuration, d2: FiniteDuration): FiniteDuration = {
      if (d1 > d2) d1 else d2
    }

    val minTimeout = 5.seconds
    max(commands.foldLeft(0)((sum, command) => sum + command.steps.size) * stepTimeout, minTimeout)
  }
}

/**
 * Private result shapes that connect the interrogation and monitoring steps of a directory run.
 */
object CommandRunner {

  /**
   * isSuccess is what decides whether monitoring commands run after interrogation.
   */
  private sealed trait InterrogationExecutionsResult {
    val tags: Map[String, String]
    val successes: Map[String, Map[String, String]]
    val failures: Set[CommandFailure]

    def isSuccess: Boolean
  }

  /**
   * Keeps the tags and per-command outcomes gathered before the interrogator failed, together with
   * its throwable.
   */
  private case class InterrogationExecutionsFailure(tags: Map[String, String] = Map(),
                                                    successes: Map[String, Map[String, String]] = Map(),
                                                    failures: Set[CommandFailure] = Set(),
                                                    failure: Throwable)
    extends InterrogationExecutionsResult {
    override def isSuccess = false
  }

  private case class InterrogationExecutionsSuccess(tags: Map[String, String],
    successes: Map[String, Map[String, String]],
                                                    failures: Set[CommandFailure] = Set())
    extends InterrogationExecutionsResult {
    override def isSuccess = true
  }

  /**
   * Successful monitoring results keyed by command name; failures are kept as their CommandFailure
   * values.
   */
  private case class MonitoringExecutionsResult(successfulResults: Map[String, MonitoringCommandExecutionResult] = Map(),
                                                failures: Set[CommandFailure] = Set())

}
