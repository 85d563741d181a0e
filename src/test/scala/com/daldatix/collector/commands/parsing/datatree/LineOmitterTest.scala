/*
 * Chains one-line top and bottom omitters with a ^# regex, so only the lines a and " b # kept"
 * survive.
 */
package com.daldatix.collector.commands.parsing.datatree

import org.junit.Assert._
import org.junit.Test

class LineOmitterTest {
  @Test
  def omittersDropTheirLinesInTurn(): Unit = {
    val omitter = MuxLineOmitter(Seq(TopLineOmitter(1), BottomLineOmitter(1), new RegexLineOmitter("^#")))

    assertEquals("a\n b # kept", omitter.omit("banner\na\n# comment\n b # kept\nfooter\n"))
  }
}
