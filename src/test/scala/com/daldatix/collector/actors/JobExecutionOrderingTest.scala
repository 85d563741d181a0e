/*
 * Checks JobExecutionOrdering: reversed, it puts higher priority first, then a job without tasks,
 * then jobs by their latest task timestamp, greatest first, so old (1, 2) follows new (5).
 */
package com.daldatix.collector.actors

import com.daldatix.apidata.collector.taskmanager.{Job, JobPriority, TestInterrogationTask}
import org.junit.Assert._
import org.junit.Test

class JobExecutionOrderingTest {

  @Test
  def jobsRunByPriorityThenFromTheLatestTask(): Unit = {
    def job(id: String, priority: JobPriority, timestamps: Long*) =
      Job(id, priority, timestamps.map(TestInterrogationTask("127.0.0.1", id, _)).toList)
    val jobs = List(job("low", JobPriority.Low, 9), job("old", JobPriority.Medium, 1, 2), job("empty", JobPriority.Medium),
      job("new", JobPriority.Medium, 5), job("high", JobPriority.High, 0))

    assertEquals(List("high", "empty", "new", "old", "low"), jobs.sorted(JobExecutionOrdering.reverse).map(_.jobId))
  }
}
