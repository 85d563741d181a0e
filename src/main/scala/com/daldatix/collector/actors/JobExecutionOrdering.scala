package com.daldatix.collector.actors

import com.daldatix.apidata.collector.taskmanager.{Job, JobPriorityOrder}

/**
  * Orders jobs by priority.
  * If the Job has the same priority then is ordered by the timestamp of its
  * most recent task; jobs without tasks come last.
  */
object JobExecutionOrdering extends Ordering[Job] {

  override def compare(x: Job, y: Job): Int = {
    val jobPriorityComparison = JobPriorityOrder.compare(x.priority, y.priority)

    if(jobPriorityComparison == 0)
      secondLevelOrdering(x, y)
    else
      jobPriorityComparison
  }

  private def secondLevelOrdering(x: Job, y: Job): Int =

    // The empty checks must come before maxTimestamp, since max on an empty list throws.
    if(x.tasks.isEmpty && y.tasks.isEmpty) {
      0
    }
    else if(x.tasks.isEmpty && y.tasks.nonEmpty) {
      // A job with no tasks compares greater than one with tasks.
      1
    }
    else if(x.tasks.nonEmpty && y.tasks.isEmpty) {
      -1
    }
    else {
      maxTimestamp(x).compareTo(maxTimestamp(y))
    }

  private def maxTimestamp(job: Job) = job.tasks.map(_.timestamp).max

}
