/*
 * Builds a ready CommandRunner on a new actor system named "Command-Runner" with its stream
 * materializer. It wires in the full DSL compiler and one parser executor, and shares both with
 * the parsing tester. Connectors come from collection properties and the given configuration, and
 * the interrogation and per-step timeouts are read from the command-runner configuration section.
 * Each call creates a separate actor system, which the runner's terminate stops.
 */
package com.daldatix.collector.commandrunner

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import com.daldatix.collector.CollectionProperties
import com.daldatix.collector.commandrunner.testing.{CommandParsingTester, FileCommandParsingTestDao}
import com.daldatix.collector.commands.connectors.ConnectorsFactory
import com.daldatix.collector.commands.dsl.{CollectorCommandDslCompiler, CollectorCommandDslCompilerFactory}
import com.daldatix.collector.knowledge.KnowledgeBaseFactory
import com.daldatix.collector.recording.CommandRecorder
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.EmptyMeasurer
import com.typesafe.scalalogging.Logger

class CommandRunnerFactory {

  def create(logger: Logger, recorder: Option[CommandRecorder], config: TypesafeConfiguration): CommandRunner = {
    implicit val system = ActorSystem("Command-Runner")
    implicit val materializer = ActorMaterializer()

    implicit val compiler: CollectorCommandDslCompiler = CollectorCommandDslCompilerFactory.createFullCompiler()
    implicit val executor = new CommandParserExecutor(system)

    // The tester gets its own input DAO, separate from the one passed to the runner.
    val tester = new CommandParsingTester(logger, new FileCommandParsingTestDao(new FileCommandParsingInputDao), compiler, executor)

    new CommandRunner(
      logger,
      recorder,
      system,
      materializer,
      compiler,
      new FileCommandParsingInputDao,
      executor,
      tester,
      new KnowledgeBaseFactory,
      new ConnectorsFactory(CollectionProperties(), config, materializer)(EmptyMeasurer),
      config.getDuration("command-runner.interrogation-timeout"),
      config.getDuration("command-runner.command-step-timeout"))
  }
}
