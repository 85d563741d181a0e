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

/**
 * A typed front for an actor: each method sends one message, with or without a reply of a known type.
 */
trait CustomActorRef {
	protected def delegate: ActorRef

	protected def withResponse[A: ClassTag](message: Any): ResponsiveCustomActorRefSender[A] =
		new ResponsiveCustomActorRefSender[A](delegate, message)

	protected def noResponse(message: Any): CustomActorRefSender = new CustomActorRefSender(delegate, message)

	/**
	 * Stops the actor once it has handled the messages sent before.
	 */
	def stop(): Unit = delegate ! PoisonPill
}

/**
 * Creates the actor and wraps its ref in the typed front.
 */
class CustomActorRefBuilder[T](props: Props, wrap: ActorRef => T) {
	def build(factory: ActorRefFactory, name: Option[String] = None): T =
		wrap(name.fold(factory.actorOf(props))(factory.actorOf(props, _)))
}

object CustomActorRefBuilder {
	def apply[A <: Actor: ClassTag, T](creator: => A, wrap: ActorRef => T): CustomActorRefBuilder[T] =
		new CustomActorRefBuilder(Props(creator), wrap)

	def apply[A <: Actor, T](creator: () => A, wrap: ActorRef => T)(implicit tag: ClassTag[A], d: DummyImplicit): CustomActorRefBuilder[T] =
		new CustomActorRefBuilder(Props(creator()), wrap)
}
