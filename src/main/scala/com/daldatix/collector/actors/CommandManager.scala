/*
 * Tracks commands of type T through three stages: a FIFO pending queue, a running set and a
 * completed set. offerCommands queues only commands not seen in any stage, getNextAndMonitor moves
 * the oldest pending one to running, and unMonitor moves it to completed.
 */
package com.daldatix.collector.actors

import com.typesafe.scalalogging.StrictLogging

import scala.collection.mutable

trait CommandManager[T] extends StrictLogging{

  private val pendingQueue: mutable.Queue[T] = mutable.Queue[T]()
  private val running: mutable.Set[T] = mutable.Set[T]()
  private val completed: mutable.Set[T] = mutable.Set[T]()

  def offerCommands(commands: Set[T]) = {
    // only commands that are not already running, completed or pending
    val newCommands = (commands diff (running ++ completed ++ pendingQueue) )
    logger.debug(s"Adding new $newCommands commands to execute.")
    pendingQueue.enqueue(newCommands.toSeq: _*)
    // Returns true only when something was queued; for example, offering {a, b} while a is running
    // queues only b and returns true.
    newCommands.nonEmpty
  }

  def getNextAndMonitor: Option[T] = {
    if(pendingQueue.nonEmpty) {
      val cmd = pendingQueue.dequeue()
      running += cmd
      logger.debug(s"Command $cmd status changed to running")
      Some(cmd)
    } else {
      None
    }
  }

  def unMonitor(cmd: T): Unit = {
    logger.debug(s"un-monitoring command $cmd")
    running -= cmd
    completed += cmd
  }

  def getMonitoredCommands: Seq[T] = running.toSeq

  def getItems: Seq[T] = pendingQueue

  def isCommandsQueueEmpty: Boolean = pendingQueue.isEmpty

  def monitoredIsEmpty: Boolean = running.isEmpty

  def isMonitored(cmd: T) = running contains cmd

  def isInQueue(cmd: T) = pendingQueue contains cmd

}
