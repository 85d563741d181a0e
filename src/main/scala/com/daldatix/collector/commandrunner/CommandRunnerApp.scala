/*
 * Parses command-line arguments into a configuration and, if parsing succeeds, runs one of four
 * actions: parse-only, compile-only, test or full-command. Each action gets a runner from the
 * factory, along with the shared Typesafe global configuration and a logger built from the logging
 * options. The runner is terminated in a finally block once the action returns or throws. Only the
 * full-command action can receive a command recorder, which writes to a sifting logger. Any
 * throwable from an action is logged as a critical failure, so run returns normally.
 */
package com.daldatix.collector.commandrunner

import com.daldatix.collector.recording.{CommandRecorder, SiftCommandRecorder}
import com.daldatix.utils.common.boot.config.TypesafeConfigurationFactory
import com.daldatix.utils.common.cli.CliAppLoggerFactory._
import com.daldatix.utils.common.cli.{CliAppLoggerFactory, CliSiftingLoggerSettings}

class CommandRunnerApp(argsParser: CommandRunnerArgsParser, loggerFactory: CliAppLoggerFactory, runnerFactory: CommandRunnerFactory) {
  /**
   * The global configuration is loaded before the arguments are parsed, so it is read even when
   * they are rejected. A None from the parser ends the run without creating a logger or a runner.
   */
  def run(args: Array[String]): Unit = {
    val globalConfig = TypesafeConfigurationFactory.load()

    argsParser.parseArgs(args.toSeq) match {
      case Some(config) => run(config, globalConfig)
      case None =>
    }
  }

  private def run(commandRunnerConfig: CommandRunnerConfig, globalConfig: com.daldatix.utils.common.boot.config.TypesafeConfiguration): Unit = {
    // Verbose console output and the optional output file come from the parsed logging options.
    // The same logback resource is reused later for the recording logger.
    val logger = loggerFactory.createLogger(
      "CommandRunner",
      "command-runner/logback-commandrunner.xml",
      verboseConsole = commandRunnerConfig.logging.verbose,
      outputFilePath = commandRunnerConfig.logging.outputFile).asScalaLogger

    logger.info("Starting command runner")

    try {
      commandRunnerConfig.action match {
        case CommandRunnerAction.ParseOnly =>
          val ParseOnlyActionConfig(sourceFile, inputString, inputFile, timeout) = commandRunnerConfig.parseOnly
          val runner = runnerFactory.create(logger, None, globalConfig)
          try {
            inputString match {
              case Some(input) =>
                logger.info(s"About to run parse-only on '$sourceFile' with raw input")
                runner.parseOnly(sourceFile, CommandParsingInput.fromRaw(input), timeout)
              case None =>
                // With no raw input string, the input file is required. If both are missing,
                // inputFile.get throws; the finally block still terminates the runner, and the
                // outer catch then logs the error.
                logger.info(s"About to run parse-only on '$sourceFile' with input from '${inputFile.get}'")
                runner.parseOnly(sourceFile, inputFile.get, timeout)
            }
          } finally runner.terminate()
        case CommandRunnerAction.CompileOnly =>
          val CompileOnlyActionConfig(sourceFile) = commandRunnerConfig.compileOnly
          val runner = runnerFactory.create(logger, None, globalConfig)
          try runner.compileOnly(sourceFile)
          finally runner.terminate()
        case CommandRunnerAction.Test =>
          val TestActionConfig(sourceFile, specificCase, createTest, inputFile, timeout) = commandRunnerConfig.test
          val runner = runnerFactory.create(logger, None, globalConfig)
          try {
            // Creating a test needs both an input file and a specific case, and .get throws if
            // either is None. A plain test passes specificCase through unchanged as an Option.
            if (createTest) {
              runner.createTest(sourceFile, inputFile.get, specificCase.get, timeout)
            } else {
              runner.test(
                sourceFile = sourceFile,
                specificCase = specificCase,
                timeout = timeout)
            }
          } finally runner.terminate()

        case CommandRunnerAction.FullCommand =>
          val FullCommandActionConfig(source, ip, credentials, ports, tagsToInject, cmdRecEnabled, cmdRecDirPath, backupDirectory) = commandRunnerConfig.fullCommand

          logger.info(s"About to run full-command on device '${ip.getHostAddress}' with source '$source'")
          logger.info(s"Credentials: ${credentials.size} provided")
          if (tagsToInject.nonEmpty) logger.info(s"Tags to inject: $tagsToInject")

          // The recorder is built only when recording is enabled. Otherwise None reaches the
          // factory, just as in the other three actions.
          val recorder = if (cmdRecEnabled)
            buildCommandRecorder(commandRunnerConfig, cmdRecDirPath)
          else None
          val runner = runnerFactory.create(logger, recorder, globalConfig)
          try {
            runner.fullCommand(
              source = source,
              ip = ip,
              credentials = credentials,
              ports = ports,
              tagsToInject = tagsToInject,
              backupDir = backupDirectory)
          } finally {
            runner.terminate()
          }
      }
    } catch {
      case e: Throwable =>
        logger.error("Critical failure running command runner", e)
    }

    logger.info("Exiting")
  }

  private def buildCommandRecorder(commandRunnerConfig: CommandRunnerConfig, recordingCommandLogsPath: Option[String]): Some[CommandRecorder] = {
    // Log records are split by the device-ip key, falling back to unknown when it is unset, into
    // files prefixed recording-commands- under the optional directory. The result is always Some.
    val siftingLoggerSettings = new CliSiftingLoggerSettings(discriminatorKey = "device-ip", defaultDiscriminatorValue = "unknown", logFilePrefix = Some("recording-commands-"))
    val recordingLogger = loggerFactory.createSiftingLogger(
      "CommandRecording",
      "command-runner/logback-commandrunner.xml",
      siftingLoggerSettings,
      verboseConsole = commandRunnerConfig.logging.verbose,
      outputPath = recordingCommandLogsPath)
    Some(new SiftCommandRecorder(recordingLogger))
  }
}

object CommandRunnerApp extends App {
  /**
   * Entry point that wires the default argument parser, logger factory and runner factory.
   */
  val app = new CommandRunnerApp(new CommandRunnerArgsParser(), new CliAppLoggerFactory, new CommandRunnerFactory)
  app.run(args)
}
