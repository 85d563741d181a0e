/*
 * Checks that basic interrogation succeeds when the tags include ssh set to true and fails with
 * only an IP address.
 */
package com.daldatix.collector.actors.interrogation

import org.junit.Assert._
import org.junit.Test

class BasicInterrogationTest {

  @Test
  def succeedsOnlyOnceAProtocolConnected(): Unit = {
    assertEquals(InterrogationSuccess, BasicInterrogation.isSuccess(Map("ip" -> "127.0.0.1", "ssh" -> "true")))
    assertTrue(BasicInterrogation.isSuccess(Map("ip" -> "127.0.0.1")).isInstanceOf[InterrogationFailure])
  }
}
