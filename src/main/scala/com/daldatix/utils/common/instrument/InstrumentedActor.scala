/*
 * Ties a counter to an actor's lifecycle: it rises on start and falls on stop. Each restart cause
 * is also tallied under a name built from its exception class.
 */
package com.daldatix.utils.common.instrument

import akka.actor.{Actor, ActorLogging}

trait InstrumentedActor extends Actor with Instrumentation with ActorLogging {
  override def preStart(): Unit = {
    findCounter().increment()
    super.preStart()
  }
  override def postStop(): Unit = {
    decrementOrRemoveCounter()
    super.postStop()
  }

  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    super.preRestart(reason, message)
    // For example, an IllegalStateException adds to
    // "Actor-preRestart-java.lang.IllegalStateException".
    findCounter(s"Actor-preRestart-${reason.getClass.getName}").increment()
  }
}
