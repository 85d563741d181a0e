/*
 * Turns typed partial functions into Akka Receive handlers that check each message's runtime
 * class, and chains several handlers into one.
 */
package com.daldatix.utils.common.actors

import akka.actor.Actor.Receive
import scala.reflect.runtime.universe._

object ReceiveHelper {
	private val RUNTIME_MIRROR = runtimeMirror(getClass.getClassLoader)

	type CustomReceive[A] = PartialFunction[A, Unit]

	// Accepts only messages whose runtime type conforms to A, then defers to pf
	implicit def customReceiveToGeneric[A: TypeTag](pf: CustomReceive[A]): Receive = {
		new PartialFunction[Any, Unit] {
			override def isDefinedAt(x: Any): Boolean = {
				// Null is rejected before getClass is called, so pf only ever sees a message whose
				// class conforms to A.
				if (x == null || !(RUNTIME_MIRROR.classSymbol(x.getClass).selfType <:< typeOf[A])) {
					false
				} else {
					pf.isDefinedAt(x.asInstanceOf[A])
				}
			}

			override def apply(x: Any): Unit = pf.apply(x.asInstanceOf[A])
		}
	}

	implicit def pfToReceive[A: TypeTag](pf: PartialFunction[A, _]): Receive =
		// Results are discarded, so handlers with any return type can be used.
		pf.andThen(_ => ()): CustomReceive[A]

	def join(receives: Receive*): Receive = {
		// Earlier handlers win on overlap, and an empty argument list makes reduce throw.
		receives reduce (_ orElse _)
	}
}
