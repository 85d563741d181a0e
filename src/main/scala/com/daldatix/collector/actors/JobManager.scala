package com.daldatix.collector.actors

import akka.actor.{ActorLogging, Props}
import akka.http.scaladsl.model.HttpResponse
import com.daldatix.apidata.collector.taskmanager.{Job, JobResult}
import com.daldatix.collector.actors.JobManager.{GET_JOBS_INTERVAL, JOBS_REPORTING_MEASURE_KEY, JOBS_REQUEST_MEASURE_KEY, RequestJobs}
import com.daldatix.collector.actors.helper.JobExecutor
import com.daldatix.collector.api.server.ServerApi
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.language.postfixOps

object JobManager {
  def props(collectorId: String, serverApi: ServerApi[HttpResponse], jobExecutor: JobExecutor, allowedHeartbeatFailures: Option[Int])(implicit metricMeasurer: MetricMeasurer) =
    Props(new JobManager(collectorId, serverApi, jobExecutor, allowedHeartbeatFailures))

  /**
   * Used both as the delay before the first jobs request and as the gap between later requests.
   */
  private val GET_JOBS_INTERVAL = 10 seconds

  case object RequestJobs

  private val JOBS_REQUEST_MEASURE_KEY = "On-RequestJobs-Method:restClient.getPendingJobs"

  private val JOBS_REPORTING_MEASURE_KEY = "On-ReportJob-Method:restClient.sendJobResult"
}

/**
  * This actor is responsible for getting new jobs from the API and delegate
  * the execution to the [[JobExecutor]]
  *
  */
class JobManager(collectorId: String, serverApi: ServerApi[HttpResponse], jobExecutor: JobExecutor, allowedHeartbeatFailures: Option[Int])(implicit val metricMeasurer: MetricMeasurer)
  extends InstrumentedActor with UnhandledMessageListener with ActorLogging {

  implicit val ec: ExecutionContext = context.dispatcher

  /**
   * Created as a child under a fixed name, so it is stopped with this actor and only one can exist
   * under it at a time.
   */
  val heartbeat = context.actorOf(CollectorHeartbeat.props(collectorId, serverApi, self, allowedHeartbeatFailures), CollectorHeartbeat.NAME)

  override def preStart(): Unit = {
    super.preStart()

    log.info("Collector Job Manager started.")

    // The heartbeat hello goes out at once; the first jobs request waits a full interval.
    context.system.scheduler.scheduleOnce(0 second, heartbeat, CollectorHeartbeat.SayHello())
    context.system.scheduler.scheduleOnce(GET_JOBS_INTERVAL, self, RequestJobs)
  }

  // This method executes the received jobs in the given order, which the
  // caller sorts as follows:
  // 1st -> Priority (JobPriority.High , JobPriority.Medium ... )
  // 2nd -> Jobs with most recent tasks first.
  private def executeInOrder(jobs: List[Job]): Unit = {

    // execute returns a future and is not awaited, so the sort fixes only the order of the calls;
    // results may be reported in any order.
    jobs.foreach(job ⇒ {
      unsafe(jobExecutor.execute(job)) { executionResult ⇒
        val jobResult = JobResult(collectorId, executionResult.id, executionResult.taskResults)
        unsafe(measureFuture(JOBS_REPORTING_MEASURE_KEY)(serverApi.sendJobResult(jobResult))) { response ⇒
          log.info(s"Reported Job:= ${job.jobId} with Tasks #:= ${job.tasks.size}.- status: ${response.status}")
        }
      }

    })

  }

  /**
   * A failure of the future, or an exception thrown by mapper, comes back to this actor as a
   * Status.Failure, so onFailure throws it inside receive.
   */
  private def unsafe[T, U](future: Future[T])(mapper: T => U): Unit = future.map(mapper) onFailure {
    case e: Throwable => self ! akka.actor.Status.Failure(e)
  }

  override def receive: Receive = {

    case RequestJobs =>
      // Rescheduled before the request is made, so polling keeps a fixed pace whatever this
      // request does; slow responses can overlap the next poll.
      context.system.scheduler.scheduleOnce(GET_JOBS_INTERVAL, self, RequestJobs)

      unsafe(measureFuture(JOBS_REQUEST_MEASURE_KEY)(serverApi.getPendingJobs(collectorId))) { jobsResponse ⇒
        if (jobsResponse.jobs.nonEmpty) {
          log.info(s"Received ${jobsResponse.jobs.size} new jobs.")
        }

        // Reversed, so jobs that compare greatest run first; within a priority, the latest task
        // timestamp comes first.
        val sortedJobs = jobsResponse.jobs.sorted(JobExecutionOrdering.reverse)

        executeInOrder(sortedJobs)
      }

    // Heartbeat failures are handled like any fatal error: logged and rethrown.
    case CollectorHeartbeat.SayHelloFailed(cause) =>
      onFailure(cause)

    case akka.actor.Status.Failure(error) =>
      // If we got here is because some future failed not handled
      // by the actor in charge... let's let it crash.
      onFailure(error)

    // Unknown messages are only logged and never crash the actor.
    case msg => log.warning(s"job manager got unhandled message: $msg")
  }

  /**
   * Never returns normally; thrown inside receive, it fails the actor and its supervisor decides.
   */
  def onFailure(error: Throwable): Unit = {
    log.error(error, error.getMessage)
    throw error
  }

}
