package com.daldatix.utils.common.akka

import akka.util.Timeout
import akka.pattern.{ ask => akkaAsk }

import scala.concurrent.Future
import scala.reflect.ClassTag

import akka.actor._

// Wraps a message so that tell/ask take the sender as an implicit with a default
class CustomActorRefSender(delegate: ActorRef, message: Any) {

	/**
	 * The empty parameter list lets the sender be passed separately; noSender is used when none is
	 * in scope.
	 */
	def tell()(implicit sender: ActorRef = Actor.noSender): Unit = {
		delegate ! message
	}
}

class ResponsiveCustomActorRefSender[A: ClassTag](delegate: ActorRef, message: Any) extends CustomActorRefSender(delegate, message) {

	/**
	 * mapTo fails the future if the reply is not an A.
	 */
	def ask()(implicit timeout: Timeout, sender: ActorRef = Actor.noSender): Future[A] = {
		(delegate ? message).mapTo[A]
	}
}
