/*
 * Checks that format fills each ${name} from the map and fails when one has no entry, while
 * formatUnchecked leaves an unfilled placeholder as written.
 */
package com.daldatix.utils.common

import org.junit.Assert._
import org.junit.Test

class StringHelperTest {

  @Test
  def placeholdersAreFilledFromTheVariablesAndAMissingOneFailsOnlyTheCheckedFormat(): Unit = {
    // The expected "10.0.0.$1" shows that a $ in a value is copied literally rather than read as a
    // group reference.
    assertEquals("show ip 10.0.0.$1", StringHelper.format("show ${cmd} ${credentials.ip}", Map("cmd" -> "ip", "credentials.ip" -> "10.0.0.$1")).get)
    assertTrue(StringHelper.format("https://${host}/${key}", Map("host" -> "h")).isFailure)
    assertEquals("https://h/${key}", StringHelper.formatUnchecked("https://${host}/${key}", Map("host" -> "h")))
  }
}
