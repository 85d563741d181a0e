package com.daldatix.collector.actors.interrogation

/**
 * The verdict of an [[InterrogationStrategy]] on the tags an interrogation gathered.
 */
sealed trait InterrogationDeterminer

case object InterrogationSuccess extends InterrogationDeterminer

/**
 * @param reason why the gathered tags do not make a successful interrogation
 */
case class InterrogationFailure(reason: Throwable) extends InterrogationDeterminer
