package com.daldatix.apidata.collector.taskmanager

/**
 * Whether a task was carried out.
 */
trait TaskStatus

case object Failure extends TaskStatus

/**
 * The outcome of one task of a job, sent back to the server.
 */
sealed trait TaskResult {
  def status: TaskStatus
}

case class TaskSuccess(taskId: String, taskName: String, successText: String) extends TaskResult {
  override def status: TaskStatus = Success
}

/**
 * @param errorDetails the stack trace of the error, when there is one
 */
case class TaskFailure(taskId: String, taskName: String, failureReason: String, errorDetails: Option[String]) extends TaskResult {
  override def status: TaskStatus = Failure
}

/**
 * The device of a [[TestInterrogationTask]] was interrogated.
 */
case class InterrogationTaskSuccess(taskId: String) extends TaskResult {
  override def status: TaskStatus = Success
}

/**
 * A command of a test interrogation that failed, with its error message.
 */
case class InterrogationTaskCommandFailure(commandName: String, message: String)

case class InterrogationTaskFailure(taskId: String, reason: String, failures: Seq[InterrogationTaskCommandFailure]) extends TaskResult {
  override def status: TaskStatus = Failure
}
