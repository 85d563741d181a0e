/*
 * Turns a command DSL string into a typed interrogation, monitoring or backup command. The text is
 * parsed into metadata and step sections, and each step is paired with a remote-operation compiler
 * and a parser compiler looked up by name in the injected maps. The pairs are then checked against
 * rules for the command type and compiled in order. Each parser is compiled with the variable keys
 * produced by the parser of the previous step. Every stage returns a Try, so the first error
 * becomes the result.
 */
package com.daldatix.collector.commands.dsl

import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands._
import com.daldatix.collector.commands.dsl.parsing.{CollectorParserDslCompiler, EmptyParserDslCompiler, EmptyParserDslCompilerFactory}
import com.daldatix.collector.commands.dsl.remote.{CopyOperationDslCompiler, RemoteOperationDslCompiler}
import com.daldatix.utils.common.TryHelper._

import scala.util.{Failure, Success, Try}

/**
 * Both maps are keyed by the names written in the DSL. A step whose name is missing from its map
 * fails compilation instead of being skipped.
 */
class CollectorCommandDslCompiler(dslParser: CollectorCommandDslParser, metadataCompiler: CollectorCommandMetadataDslCompiler,
                                   remoteOperationCompilers: Map[String, RemoteOperationDslCompiler[_]],
                                   parserCompilers: Map[String, CollectorParserDslCompiler[_]]) {
  /**
   * The stages run in this order: parse, metadata, step lookup, then command build. Metadata is
   * compiled before any step, so a metadata error is reported even when the steps are also
   * invalid.
   */
  def compile[A](dsl: String): Try[CollectorCommand] = {
    for {
      parsedDsl <- dslParser.parse(dsl)
      metadata <- metadataCompiler.compile(parsedDsl.metadataDsl)
      rawSteps <- toRawSteps[A](parsedDsl.stepsDsl)
      command <- buildCommand[A](metadata, rawSteps)
    } yield command
  }

  /**
   * An empty step list fails here, which guarantees buildCommand a non-empty sequence for its use
   * of last.
   */
  private def toRawSteps[A](stepsDsl: Seq[StepDsl]): Try[Seq[RawCollectorStep[A]]] = {
    if (stepsDsl.nonEmpty) {
      // The cast only relabels the element type for the caller, because generic types are erased
      // at runtime.
      stepsDsl.map(toRawStep).flattenAttempts.map(_.asInstanceOf[Seq[RawCollectorStep[A]]])
    } else {
      Failure(GenericFailure("No remote operations nor parsers were found in the command"))
    }
  }

  private def toRawStep(dsl: StepDsl): Try[RawCollectorStep[_]] = {
    def isEmptyParser =
      dsl.parserName == EmptyParserDslCompiler.PARSER_NAME

    remoteOperationCompilers.get(dsl.remoteOperationName) match {
      case Some(remoteCompiler) =>
        parserCompilers.get(dsl.parserName) match {
          case Some(parserCompiler) => toRawStep(dsl, remoteCompiler, parserCompiler)
          // A parser name that equals EmptyParserDslCompiler.PARSER_NAME but is not in the map
          // gets an empty parser built for the remote operation's output type. That keeps the type
          // check below satisfied.
          case None if isEmptyParser => toRawStep(dsl, remoteCompiler, EmptyParserDslCompilerFactory.instanceOf(remoteCompiler.outputType))
          case None => Failure(GenericFailure(s"Unknown parser: ${dsl.parserName}"))
        }
      case None => Failure(GenericFailure(s"Unknown remote operation: ${dsl.remoteOperationName}"))
    }
  }

  private def toRawStep[A, B](dsl: StepDsl, remoteCompiler: RemoteOperationDslCompiler[A], parserCompiler: CollectorParserDslCompiler[B]): Try[RawCollectorStep[_]] = {
    // =:= demands the same type rather than a subtype. For example, a String output feeding an Any
    // input is rejected.
    if (!(remoteCompiler.outputType.tpe =:= parserCompiler.inputType.tpe)) {
      Failure(GenericFailure(s"Output type (${remoteCompiler.outputType.tpe}) of remote operation (${dsl.remoteOperationName}) " +
        s"isn't compatible with input type (${parserCompiler.inputType.tpe}) of parser (${dsl.parserName})"))
    } else {
      // The parser cast to A is justified by the type equality just checked.
      Success(RawCollectorStep(remoteCompiler, dsl.remoteOperationDsl, parserCompiler.asInstanceOf[CollectorParserDslCompiler[A]], dsl.parserDsl))
    }
  }

  private def buildCommand[A](metadata: CollectorCommandMetadata, rawSteps: Seq[RawCollectorStep[A]]): Try[CollectorCommand] = {
    def failedCompilation(error: String) =
      Failure(GenericFailure(error))

    // This cannot throw, because toRawSteps already rejected an empty step list.
    val lastStep = rawSteps.last

    metadata.commandType match {
      case CollectorCommandType.Interrogation =>
        compileSteps(rawSteps.map(raw => (raw, compileInterrogationStep[A](metadata.name) _)))
          .map(CollectorInterrogationCommand(metadata.asInstanceOf[CollectorInterrogationCommandMetadata], _))

      // This guard must come before the general Monitoring case. Otherwise a trailing step with no
      // parser would compile.
      case CollectorCommandType.Monitoring if lastStep.parserCompiler.isInstanceOf[EmptyParserDslCompiler[_]] =>
        Failure(GenericFailure("Found orphan remote operation section"))

      case CollectorCommandType.Monitoring =>
        compileSteps(rawSteps.map(raw => (raw, compileMonitoringStep[A](metadata.name) _)))
          .map(CollectorMonitoringCommand(metadata.asInstanceOf[CollectorMonitoringCommandMetadata], _))

      case CollectorCommandType.Backup =>
        // For the steps [COPY, COPY] the count is 2 and the command fails. For [X, COPY, Y] the
        // count is 1 but the last step is not COPY, so the next check fails instead.
        val copySectionCount = rawSteps.count(_.remoteCompiler.isInstanceOf[CopyOperationDslCompiler])
        if (copySectionCount > 1) {
          failedCompilation(s"Found $copySectionCount COPY sections. Allowed only one.")
        } else if (copySectionCount == 1 && !lastStep.remoteCompiler.isInstanceOf[CopyOperationDslCompiler]) {
          failedCompilation("COPY section must be the last section.")
        } else if (lastStep.parserCompiler.isInstanceOf[EmptyParserDslCompiler[_]]) {
          compileSteps(rawSteps.map(raw => (raw, compileBackupStep[A](metadata.name) _)))
            .map(CollectorBackupCommand(metadata.asInstanceOf[CollectorBackupCommandMetadata], _))
        } else {
          failedCompilation("Backup script should not end with a parser")
        }
    }
  }

  /**
   * The command name is curried so that partial application yields the two-argument function that
   * compileSteps expects.
   */
  private def compileInterrogationStep[A](commandName: String)(raw: RawCollectorStep[A], previousDynamicVariables: Set[String]): Try[CollectorInterrogationCommandStep[A]] = {
    for {
      remoteOperation <- raw.remoteCompiler.compile(raw.remoteDsl)
      parser <- raw.parserCompiler.compileInterrogationParser(commandName, raw.parserDsl, previousDynamicVariables)
    } yield CollectorInterrogationCommandStep(remoteOperation, parser)
  }

  private def compileMonitoringStep[A](commandName: String)(raw: RawCollectorStep[A], previousDynamicVariables: Set[String]): Try[CollectorMonitoringCommandStep[A]] = {
    for {
      remoteOperation <- raw.remoteCompiler.compile(raw.remoteDsl)
      parser <- raw.parserCompiler.compileMonitoringParser(commandName, raw.parserDsl, previousDynamicVariables)
    } yield CollectorMonitoringCommandStep(remoteOperation, parser)
  }

  private def compileBackupStep[A](commandName: String)(raw: RawCollectorStep[A], previousDynamicVariables: Set[String]): Try[CollectorBackupCommandStep[A]] = {
    for {
      remoteOperation <- raw.remoteCompiler.compile(raw.remoteDsl)
      parser <- raw.parserCompiler.compileBackupParser(commandName, raw.parserDsl, previousDynamicVariables)
    } yield CollectorBackupCommandStep(remoteOperation, parser)
  }

  // Each step is compiled with the variables parsed by the step before it; the first failure stops the chain
  private def compileSteps[A, S <: CollectorCommandStep[A]](rawSteps: Seq[(RawCollectorStep[A], (RawCollectorStep[A], Set[String]) => Try[S])]): Try[Seq[S]] = {
    rawSteps.foldLeft[Try[Seq[S]]](Success(Seq())) {
      case (Success(steps), (currStep, currCompiler)) =>
        // Only the immediately previous step counts, so the keys do not accumulate. If step 1
        // parses {host, port} and step 2 parses {id}, then step 3 sees only {id}.
        val previousDynamicVariables = steps.lastOption.map(_.parser.parsedVariablesKeys).getOrElse(Set[String]())
        currCompiler(currStep, previousDynamicVariables).map(step => steps :+ step)

      // After a Failure, the remaining compilers are never called.
      case (other, _) => other
    }
  }

}
