package com.daldatix.apidata.collector.taskmanager

/**
 * A group of tasks sent by the server, run in priority order.
 */
case class Job(jobId: String, priority: JobPriority, tasks: List[Task])

sealed abstract class JobPriority(val rank: Int)

object JobPriority {
  case object Low extends JobPriority(0)
  case object Medium extends JobPriority(1)
  case object High extends JobPriority(2)

  val values: Seq[JobPriority] = Seq(Low, Medium, High)
}

/**
 * Orders priorities from Low to High.
 */
object JobPriorityOrder extends Ordering[JobPriority] {
  override def compare(x: JobPriority, y: JobPriority): Int = Integer.compare(x.rank, y.rank)
}

/**
 * The results of a job's tasks, in the order of the tasks.
 */
case class JobResult(collectorId: String, jobId: String, taskResults: List[TaskResult])

object ServerResponses {
  case class GetJobsResponse(jobs: List[Job])
}
