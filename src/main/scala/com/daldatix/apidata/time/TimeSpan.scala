package com.daldatix.apidata.time

/**
 * A length of time, as exchanged with the server.
 */
case class TimeSpan(milliseconds: Long) {
  def toMilliseconds: Long = milliseconds
}

object TimeSpan {
  def fromMilliseconds(milliseconds: Long): TimeSpan = TimeSpan(milliseconds)
}
