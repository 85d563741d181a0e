/*
 * Mixes into actors a state name that is logged whenever behaviour switches or a message goes
 * unhandled, plus log lines on restart and stop. changeState swaps the receive via context.become,
 * and it updates the stored name only when a name is given. setStateName sets the name without
 * switching behaviour.
 */
package com.daldatix.utils.common.actors

import akka.actor.{ Actor, ActorLogging }

trait UnhandledMessageListener extends Actor with ActorLogging {

	private var state = "Receive"
	def setStateName(newName: String): Unit = {
		state = newName
	}

	def changeState(newState: Actor.Receive, printableName: String): Unit = {
		changeState(newState, Some(printableName))
	}

	def changeState(newState: Actor.Receive, printableName: Option[String] = None): Unit = {
		// The Option itself is interpolated, so the log reads "Some(name)" or "None" rather than
		// the bare name.
		log.debug(s"State changed from: $state to $printableName")
		printableName.foreach(n => state = n)
		context.become(newState)
	}

	override def unhandled(msg: Any) {
		log.error(s"${this.getClass.getName} Got Unhandled message in state: " + state + ", Message: " + msg + ", from: " + sender.path.name)
	}

	override def postRestart(reason: Throwable) {
		log.warning(s"${this.getClass.getName} restarting due to " + reason.getMessage)
		super.postRestart(reason)
	}

	override def postStop() {
		log.debug(s"Stopping Actor: ${this.getClass.getName}")
		super.postStop()
	}
}
