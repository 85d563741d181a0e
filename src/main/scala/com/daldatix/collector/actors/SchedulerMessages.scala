package com.daldatix.collector.actors

import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.commands.CollectorMonitoringCommand

import scala.concurrent.duration.{Duration, FiniteDuration}

/**
 * Asks the SchedulerActor to schedule each job once, right away.
 */
case class ScheduleInitialTasks(device: DeviceInfo, jobs: List[CollectorMonitoringCommand])

/**
 * Asks the SchedulerActor to send a JobTick for the job to the requester after the delay.
 */
case class ScheduleTask(device: DeviceInfo, job: CollectorMonitoringCommand, delay: FiniteDuration = Duration.Zero)

/**
 * Asks the SchedulerActor to schedule the job again after its interval.
 */
case class RescheduleTask(device: DeviceInfo, job: CollectorMonitoringCommand)

/**
 * Tells the SchedulerActor that the tick's job was started, so it is no longer pending.
 */
case class TaskExecuted(tick: JobTick)
