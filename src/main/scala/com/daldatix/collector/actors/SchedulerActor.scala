/*
 * Schedules one-shot JobTick deliveries to whichever actor asked, and tracks each pending delivery
 * by tick id. The map of pending tasks lives only in the behaviour passed to become, so every
 * change rebuilds the behaviour. Entries are removed when the requester reports TaskExecuted, when
 * everything is cancelled, or when a watched requester terminates.
 */
package com.daldatix.collector.actors

import akka.actor.{ActorRef, Cancellable, Props, Terminated}
import com.daldatix.utils.common.actors.UnhandledMessageListener
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.instrument.InstrumentedActor

object SchedulerActor {
	val name = "Scheduler"

	def props(metricMeasurer: MetricMeasurer) = Props(new SchedulerActor(metricMeasurer))
}

class SchedulerActor(val metricMeasurer: MetricMeasurer) extends InstrumentedActor
	with UnhandledMessageListener {

	import context._

	val scheduler = context.system.scheduler
	val execution = context.dispatcher

	override def preStart(): Unit = {
		super.preStart()
		setStateName("scheduling")
	}

	/**
	 * Keeps the tick's recipient next to its Cancellable so that Terminated can find every task
	 * belonging to a dead actor.
	 */
	case class ExecutedTask(executedBy: ActorRef, task: Cancellable)

	override def receive: Receive = scheduling(Map.empty)

	def scheduling(scheduledTasks: Map[String, ExecutedTask]): Receive = {
		case ScheduleInitialTasks(device, jobs) => {
			jobs.foreach(job => {
				// Forward keeps the original sender, so the ticks go to the requester rather than
				// to this actor.
				self forward ScheduleTask(device, job)
			})
		}
		case RescheduleTask(device, job) => {
			val requester = sender()
			// jobs without an interval are not rescheduled
			job.meta.interval match {
				case Some(delay) =>
					val tick = JobTick(device, job)
					// The tick goes straight to the requester; the entry stays in the map until a
					// TaskExecuted with this tick arrives.
					val task = scheduler.scheduleOnce(delay, requester, tick)
					become(scheduling(scheduledTasks + (tick.id -> ExecutedTask(requester, task))))
					log.info(s"Job ${job.meta.name} rescheduled to run in ${delay} for device ${device.ipAddress}")
				case None =>
			}
		}
		case ScheduleTask(device, job, delay) => {
			val requester = sender()
			val tick = JobTick(device, job)
			val task = scheduler.scheduleOnce(delay, requester, tick)

			// start watching the guy so we can cancel his tasks if he is down
			watch(requester)

			become(scheduling(scheduledTasks + (tick.id -> ExecutedTask(requester, task))))
			log.info(s"Job ${job.meta.name} scheduled to run in ${delay} for device ${device.ipAddress}")
		}
		// Removing an id that is not in the map, for example after a cancel, leaves the map
		// unchanged.
		case TaskExecuted(tick) => {become(scheduling(scheduledTasks - tick.id))}
		case CancelScheduledTasks => {
			//cancel all tasks
			scheduledTasks.values.foreach(_.task.cancel())

			become(scheduling(Map.empty))
		}
		case Terminated(handler) => {
			// Collect cancels the matching tasks as a side effect and returns their ids for
			// removal.
			val canceled = scheduledTasks.collect {
				case (id, ExecutedTask(executedBy, task)) if executedBy == handler =>
					task.cancel()
					id
			}

			become(scheduling(scheduledTasks -- canceled))
		}
	}
}
