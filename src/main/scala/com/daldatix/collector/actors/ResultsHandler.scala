package com.daldatix.collector.actors

import akka.actor.{ActorRef, OneForOneStrategy, Props, SupervisorStrategy}
import akka.pattern.pipe
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.CommandProcessing.CollectorCommandStepWithVariables
import com.daldatix.collector.actors.ResultsHandler.ResultProcessing
import com.daldatix.collector.actors.messages.{CollectionCommandFailure, CollectionCommandResultMessage, CollectionCommandSuccess}
import com.daldatix.collector.commands.connectors.messages.{ConnectorExecutionFailed, ConnectorExecutionSucceeded, Execute}
import com.daldatix.collector.commands.connectors.{ConnectorProtocol, ConnectorRef}
import com.daldatix.collector.commands.execution.{InterrogationCommandExecutionResult, MonitoringCommandExecutionResult}
import com.daldatix.collector.commands.parsing.CollectorParserResult
import com.daldatix.collector.commands.remote.{HttpOperation, RemoteOperation, SshOperation}
import com.daldatix.collector.commands.{CollectorCommand, CollectorCommandStep}
import com.daldatix.collector.helpers.ObjectSizeFetcher
import com.daldatix.collector.recording.CommandRecordContext
import com.daldatix.collector.{CollectorFailure, CommandFailure, CommandTimeout, GenericFailure, ParsingFailure}
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.insight.InsightsLogger
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}
import scala.concurrent.duration._

/**
  * ResultsHandler is responsible for handling the result of a command step.
  * Upon a success response it would perform the parser of the step and then either create a follow on command
  * step whose results be handled by a newly created child ResultsHandler or send the results to the originator.
  * The actor will accept a failure / timeout at any point in time and would return the appropriate failure to
  * the originator.
  * In case of a timeout, it is possible that this actor will have a set of pending child actors to which it has
  * delegated follow up results gathering. In that case only them yielding all results would the actor send propagate
  * the aggregation of those results.
  */
class ResultsHandler[A](connectors: Map[ConnectorProtocol, ConnectorRef],
                        currentStep: CollectorCommandStepWithVariables[A],
                        next: List[CollectorCommandStepWithVariables[_]],
                        device: DeviceInfo,
                        stepTime: Long,
                        stepsResults: List[Try[CollectorParserResult]],
                        command: CollectorCommand,
                        commandStepsSize:List[Long],
                        recordContext: Option[CommandRecordContext],
                        replyTo: ActorRef)(implicit val metricMeasurer: MetricMeasurer) extends InstrumentedActor
                                                                                                   with UnhandledMessageListener
                                                                                                   with CommandProcessing {

  override val supervisorStrategy: SupervisorStrategy = setCustomSupervisionStrategy()

  setStateName("waitingForResults")

  override def receive(): Receive = waitingForResults(Map())

  def waitingForResults(handlers: Map[ActorRef, Option[CollectionCommandResultMessage]]): Receive = {
    case timeout: CommandTimeout =>
      val msg = new StringBuilder(s"Command Timeout: ${command.meta.name}, current step:$currentStep")

      // in case of a timeout, every handler still pending is marked as timed out
      if (handlers.nonEmpty) {
        val updated = handlers.map{
          case (h,r) if r.isEmpty =>
            msg.append(s", timeout handler: ${h.path.name}")
            // Only children without a result are marked as timed out. Children that already
            // answered keep their result, so every entry is filled and the aggregation below
            // always sends.
            h -> Some(CollectionCommandFailure(device,command,CommandFailure(command.meta.name,timeout)))
          case other => other
        }
        sendResultsIfNoPending(updated)
      }
      else
        // With no children, this actor itself was still waiting on its connector, so the timeout
        // fails the whole command.
        sendResult(CollectionCommandFailure(device,command,CommandFailure(command.meta.name,timeout)))

      log.warning(msg.toString())

    case m: CollectionCommandResultMessage =>
      // Create an updated mapping of the handlers while registering the result received
      val updated = handlers.updated(sender(), Some(m))
      sendResultsIfNoPending(updated)
      // continue with an updated registry of child handlers
      changeState(waitingForResults(updated), "waitingForResults")

    case ConnectorExecutionFailed(_, _, _, _, reason, cause) =>
      val failure = CommandFailure(command.meta.name, GenericFailure(reason, cause))
      // A connector failure ends the command at once, whatever step it happened on.
      sendResult(CollectionCommandFailure(device, command, failure))

    case ConnectorExecutionSucceeded(_, commandName, dynamicVariables, duration, result) =>
      import context.dispatcher

      // parses the step output asynchronously using the step variables together with the dynamic ones
      def parse(output: Any) = Future {
        // On a key clash the dynamic variables win over the step's own variables.
        val aggVars = currentStep.variables ++ dynamicVariables
        log.debug(s"Parsing on device: ${device.fullName} command $commandName , output: $output, aggVars size: ${aggVars.size} values: $aggVars")
        // Only CollectorFailure is wrapped with the device address, command name and raw output;
        // other failures pass through unchanged.
        currentStep.step.parser.parse(output.asInstanceOf[A], stepTime, aggVars).recoverWith {
          case failure: CollectorFailure =>
            Failure(new ParsingFailure(s"[${device.ipAddress}] $commandName", output, failure))
        }
      }

      recordContext.foreach(_.appendStepResult(currentStep, device.tags, result.toString(), duration))

      // The size is in bits; logStepStatistics converts it to bytes.
      val commandOutputSize = ObjectSizeFetcher.getObjectSizeInBits(result)
      // Taken before the future is scheduled, so the measured parse time includes dispatcher
      // queueing.
      val parseTimeStart = System.currentTimeMillis()
      val finalResult: Future[Try[CollectorParserResult]] = parse(result)
          .map(t => {
          logStepStatistics(commandOutputSize, currentStep.step.remote,parseTimeStart)
          t.flatMap(
                r => resolveParserResult(r, dynamicVariables))
        })

      val dynamicVariablesF =finalResult.map {
        case Success(res) =>
          res.dynamicVariables
        case t =>
          log.error(s"failed to parse results of command: $commandName, $t")
          Map.empty[String,Set[String]]
      }

      val resultsF: Future[List[Try[CollectorParserResult]]] =finalResult.map{might=>might ::stepsResults}
      val processing:Future[ResultProcessing]
        = next.headOption.map(s =>
        dynamicVariablesF.map(createStepsWithVariables(s.step, _).map(sv=>
          Execute(sv.step.remote, command.meta.name, sv.variables, device.tags)))).getOrElse(Future.successful(List())) flatMap{requests=>
        resultsF flatMap (results=>
          dynamicVariablesF map (vars =>
            ResultProcessing(requests,results,vars,commandOutputSize :: commandStepsSize)))
      }

      // sender() is read here, on the actor's thread, so the piped ResultProcessing carries the
      // connector's reply sender rather than whatever sender is current when the future completes.
      processing.pipeTo(self)(sender())

    case ResultProcessing(requests,results,_,cmdStepsSize) =>
      // Any failed result among the accumulated step results stops the chain, even if follow-on
      // requests were built.
      if (requests.nonEmpty && !results.exists(_.isFailure)) {
        // Delegate result handling of the followup step to a child ResultsHandler and transition
        // to a state which marks that pending result.
        val hs = requests.zipWithIndex.map{ case (request,i) =>
          val handler = context.actorOf(
            ResultsHandler.props(connectors, next.head, next.tail, device, stepTime, results, command,cmdStepsSize, recordContext, self),
            s"Handler-$i")
          val connector = connectors(request.operation.protocol)

          // The child handler is given as the reply target, so the connector's outcome goes to the
          // child rather than to this actor.
          connector.execute(request).tell()(handler)

          handler
        }

        changeState(waitingForResults(hs.map(h => h -> None).toMap))
      }
      else {
        // No more steps to conduct for this command (or a step failed), time to aggregate the parsed
        // results and send them to the originator.
        val processedResults = getResults(device, command, results, cmdStepsSize)
        log.info(s"Executor results ${processedResults.getClass.getName}")
        sendResult(processedResults)
      }

    case other =>
      unhandled(other)
  }

  def sendResultsIfNoPending(handlers: Map[ActorRef, Option[CollectionCommandResultMessage]]): Unit = {
    // For an empty map this is true; callers only pass non-empty maps.
    val allResultsAreIn = handlers.forall(_._2.nonEmpty)

    if (allResultsAreIn) {
      // If reached here then all child handlers have completed their processing, time perform result aggregation
      // based on the success/failure of all.
      val (successes: List[CollectionCommandSuccess], failures: List[CollectionCommandFailure]) =
        handlers.flatMap(_._2).partition {
          case _: CollectionCommandSuccess => true
          case _: CollectionCommandFailure => false
        }

      if (failures.nonEmpty) {
        log.info(s"Aggregating intermediate results for command:${command.meta.name}. The following failures were found ${
          failures.map(_.failure.information).mkString(";")
        } ")
      }

      // complete with the aggregation of all results or with the occurrence of the first failure.
      val res = if (successes.nonEmpty) {
        // Merges child results pairwise, concatenating tags or metrics and summing their sizes.
        successes.reduce((result1, result2) => (result1.commandResult, result2.commandResult) match {
          case (ir1: InterrogationCommandExecutionResult, ir2: InterrogationCommandExecutionResult) =>
            CollectionCommandSuccess(device, command, InterrogationCommandExecutionResult(ir1.tags ++ ir2.tags, ir1.size+ir2.size))
          case (mr1: MonitoringCommandExecutionResult, mr2: MonitoringCommandExecutionResult) =>
            CollectionCommandSuccess(device, command, MonitoringCommandExecutionResult(mr1.metrics ++ mr2.metrics, mr1.size+mr2.size))
        })
      }
      else
        // Failures are reported only when no child succeeded; if any child succeeded, the merged
        // successes are sent and the failures are only logged.
        failures.head

      sendResult(res)
    }
    else {log.debug(s"Still waiting for response from ${handlers.filter(_._2.isEmpty).map(_._1.path.name.take(30)).mkString(",")} ")}

  }

  def sendResult(res: CollectionCommandResultMessage): Unit = {
    // Stopping self also stops any remaining child handlers, so no late child result is processed.
    replyTo ! res

    // Done with life...
    context.stop(self)
  }

  private def logStepStatistics(commandOutputSize: Long,remoteOperation:RemoteOperation, parseTimeStart: Long): Unit = {
    val commandSizeBytes = ObjectSizeFetcher.convertBitsToBytes(commandOutputSize)
    val parsingTimeMillis = System.currentTimeMillis() - parseTimeStart
    val protocol = remoteOperation.protocol.name
    val optionalRawRemote = remoteOperation match {
      case httpOperation:HttpOperation => Some(httpOperation.url)
      case sshOperation:SshOperation => Some(sshOperation.command)
      case _ => None
    }

    optionalRawRemote.foreach(rawRemote => {
    // Runs of CR, LF and commas become one underscore, e.g. "a,\nb" becomes "a_b", so the step
    // value stays a single field.
    val remote = rawRemote.replaceAll("[\\r\\n\\,]+", "_")
    log.debug(s"Parsed command:='${command.meta.name}', protocol:='$protocol', step:='$remote', output size:='$commandSizeBytes' bytes, parsing time:='$parsingTimeMillis' millis")

    InsightsLogger.write("command_step_output", Map(
      "Command_Name" -> command.meta.name,
      "Device_UID" -> device.deviceId,
      "Step_Remote" -> remote,
      "Step_Protocol" -> protocol,
      "Output_Size_Bytes" -> commandSizeBytes.toString,
      "Parsing_Time_Millis" -> parsingTimeMillis.toString,
      "Create_DateTime" -> System.currentTimeMillis().toString
    ))
    })
  }

  private def createStepsWithVariables[T](step: CollectorCommandStep[T], dynamicVariables: Map[String, Set[String]]):List[CollectorCommandStepWithVariables[T]] = {
    calculateCombinations(dynamicVariables)
      .map(varsCombination => CollectorCommandStepWithVariables(step, varsCombination)).toList
  }

  private def calculateCombinations(map: Map[String, Set[String]]): Set[Map[String, String]] = {
    map.headOption match {
      // Builds the cartesian product of the variable values, e.g. {a -> {1,2}, b -> {x}} gives
      // {Map(a->1,b->x), Map(a->2,b->x)}. An empty map gives one empty combination, so the next
      // step runs once; a key with an empty value set gives no combinations at all, so no
      // follow-on request is made.
      case Some((key, values)) => values.flatMap { value => calculateCombinations(map.tail).map(combination => combination ++ Map(key -> value)) }
      case None => Set(Map())
    }
  }

  private def setCustomSupervisionStrategy(): OneForOneStrategy = {
    // The decider always returns Stop, so the retry limits are never used.
    OneForOneStrategy(maxNrOfRetries = 10, withinTimeRange = 1 minute) {
      case t: Throwable =>
        val failedHandler = sender()
        // The failed child is passed as sender so the failure is recorded against that child's
        // entry in the handlers map, and the pending set can still complete.
        self.tell(CollectionCommandFailure(device, command, CommandFailure(command.meta.name, GenericFailure(t.getMessage, Option(t)))), failedHandler)
        SupervisorStrategy.Stop
    }
  }
}

object ResultsHandler {
  def props(connectors: Map[ConnectorProtocol, ConnectorRef],
            currentStep: CollectorCommandStepWithVariables[_],
            next: List[CollectorCommandStepWithVariables[_]],
            device: DeviceInfo,
            stepTime: Long,
            stepsResults: List[Try[CollectorParserResult]],
            command: CollectorCommand,
            commandStepsSize:List[Long],
            recordContext: Option[CommandRecordContext],
            replyTo: ActorRef)(implicit metricMeasurer: MetricMeasurer) =
    Props(new ResultsHandler(
      connectors,
      currentStep,
      next,
      device,
      stepTime,
      stepsResults,
      command,commandStepsSize, recordContext,
      replyTo))

  case class ResultProcessing(requests: List[Execute], results:List[Try[CollectorParserResult]],dynamicVariables: Map[String, Set[String]],operationOutputSize:List[Long])
}
