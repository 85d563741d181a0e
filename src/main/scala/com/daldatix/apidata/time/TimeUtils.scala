package com.daldatix.apidata.time

object TimeUtils {
  /**
   * Sleeps for the given milliseconds. An interrupt ends the sleep early without throwing; the
   * thread's interrupt flag is set again so the caller can still see it.
   */
  def safeSleep(milliseconds: Long): Unit =
    try Thread.sleep(milliseconds)
    catch {
      case _: InterruptedException => Thread.currentThread().interrupt()
    }
}
