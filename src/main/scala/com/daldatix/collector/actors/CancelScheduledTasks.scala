/*
 * Message telling the scheduler to cancel every pending task it holds.
 */
package com.daldatix.collector.actors

case object CancelScheduledTasks
