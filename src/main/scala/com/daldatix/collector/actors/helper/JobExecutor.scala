/*
 * Runs every task of a job by asking one of two actors and gathers the replies into a
 * JobExecutionResult under the job id. execute sends each OnDemandTask to the on-demand handler
 * and every other task to the default handler, then waits for all replies. Timeouts, unexpected
 * reply types and other errors in a task's ask become TaskFailure values, so one failing task does
 * not fail the whole job. Replies from the default handler are turned from ConsumerReportMessage
 * cases into success or failure results.
 */
package com.daldatix.collector.actors.helper

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.daldatix.apidata.collector.taskmanager._
import com.daldatix.collector.actors._
import com.daldatix.collector.actors.helper.JobExecutor.JobExecutionResult
import com.daldatix.collector.helpers.Converters

import scala.concurrent.duration._

import scala.concurrent.{ ExecutionContext, Future }

/**
 * This class executes a [[com.daldatix.apidata.collector.taskmanager.Job]] and reports it's result
 * @param defaultTaskHandler The actor handling regular tasks
 * @param onDemandTasksHandler The actor handling on-demand tasks
 */
class JobExecutor(defaultTaskHandler: ActorRef, onDemandTasksHandler: ActorRef) {

  /**
   * Executes the given job and return it's result
   * @param job The job
   * @return The result of the job
   */
  def execute(job: Job)(implicit ec: ExecutionContext): Future[JobExecutionResult] = {
    // All tasks are sent at once rather than one after another. Future.sequence keeps the input
    // order, so the result list lines up with job.tasks. Each task future recovers its own errors,
    // so the combined future completes with one result per task.
    Future.sequence(job.tasks.map {
      case onDemandTask: OnDemandTask => executeOnDemandTask(onDemandTask)
      case task                       => executeTask(task)
    }) map { results => JobExecutionResult(job.jobId, results.toList) }
  }

  private def executeOnDemandTask(onDemandTask: OnDemandTask)(implicit ec: ExecutionContext): Future[TaskResult] = {
    // On-demand tasks get a two-minute ask timeout, against five seconds for regular tasks; when
    // it runs out, recover turns the timeout into a TaskFailure.
    implicit val askTimeout: Timeout = 2.minutes

    (onDemandTasksHandler ? onDemandTask)
      .mapTo[TaskResult]
      .recover({ case t: Throwable => asTaskFailure(onDemandTask, t) })
  }

  /**
   * The reply must be a ConsumerReportMessage, or mapTo fails. A message that asTaskResult does
   * not match throws a MatchError inside map. recover turns both cases into a TaskFailure.
   */
  private def executeTask(executableTask: Task)(implicit ec: ExecutionContext): Future[TaskResult] = {
    implicit val askTimeout: Timeout = 5.seconds

    (defaultTaskHandler ? executableTask)
      .mapTo[ConsumerReportMessage]
      .map(executionResult => asTaskResult(executionResult, executableTask))
      .recover({ case t: Throwable => asTaskFailure(executableTask, t) })

  }
  /**
   * Gives a thrown error a fixed reason and its stack trace, keeping the task's id and name.
   */
  private def asTaskFailure(executableTask: Task, t: Throwable): TaskFailure = {
    TaskFailure(
      taskId = executableTask.taskId,
      taskName = executableTask.name,
      failureReason = "Unexpected error occurred during task execution",
      errorDetails = Converters.throwableToStackTrace(Some(t)))
  }

  /**
   * Each result takes the task's id and name; the reply's device ids and revisions only go into
   * the text.
   */
  private def asTaskResult(consumerReportMessage: ConsumerReportMessage, task: Task): TaskResult = consumerReportMessage match {
    case DeviceAdded(device) ⇒
      TaskSuccess(
        taskId = task.taskId,
        taskName = task.name,
        successText = s"Device ${device.fullName} was added successfully")
    case DeviceAddingFailed(deviceId, t) ⇒
      TaskFailure(
        taskId = task.taskId,
        taskName = task.name,
        failureReason = s"Device $deviceId adding is failed",
        errorDetails = Converters.throwableToStackTrace(t))
    case DeviceRemoved(deviceId) ⇒
      TaskSuccess(
        taskId = task.taskId,
        taskName = task.name,
        successText = s"Device $deviceId was removed")
    case DeviceRemovingFailed(deviceId, t) ⇒
      TaskFailure(
        taskId = task.taskId,
        taskName = task.name,
        failureReason = s"Device $deviceId removing failed",
        errorDetails = Converters.throwableToStackTrace(t))

    case CredentialsSetsUpdated(credentialsRevision) ⇒
      TaskSuccess(
        taskId = task.taskId,
        taskName = task.name,
        successText = s"Credentials was updated successfully to revision(timestamp):= $credentialsRevision.")

    case CredentialsSetsRemoved(credentialsRevision) ⇒
      TaskSuccess(
        taskId = task.taskId,
        taskName = task.name,
        successText = s"Credentials set was removed successfully at revision(timestamp):= $credentialsRevision.")

    // When a newer credentials revision is already held, the update is skipped but still counts as
    // a success.
    case CredentialsSetsIgnored(credentialsRevision, taskRevision) ⇒
      TaskSuccess(
        taskId = task.taskId,
        taskName = task.name,
        successText = s"Skipped credentials updated - newer credentials exists, current revision(timestamp):= $credentialsRevision, received revision(timestamp):= $taskRevision")

    case CredentialsSetsUpdateFailed(taskRevision, t) ⇒
      TaskFailure(
        taskId = task.taskId,
        taskName = task.name,
        failureReason = s"Failed to update credential to revision(timestamp):= $taskRevision",
        errorDetails = Converters.throwableToStackTrace(t))

  }
}

object JobExecutor {

  /**
   * Holds the task results in the same order as the job's tasks, under the job's id.
   */
  case class JobExecutionResult(id: String, taskResults: List[TaskResult])
}
