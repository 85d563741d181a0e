/*
 * Checks that the full compiler turns malformed command texts into a failed Try whose message
 * gives the reason: an SSH section with no parser after it, an empty text, and a copy section
 * holding a bare path.
 */
package com.daldatix.collector.commands.dsl

import org.junit.Assert._
import org.junit.Test

class CollectorCommandDslCompilerTest {
  private val compiler = CollectorCommandDslCompilerFactory.createFullCompiler()

  @Test
  def monitoringCommandWithoutParserFailsWithItsReason(): Unit = {
    val ind =
      """#! META
        |name: uptime
        |description: reads the uptime
        |type: monitoring
        |#! REMOTE::SSH
        |uptime""".stripMargin

    val error = compiler.compile(ind).failed.get
    assertEquals("Found orphan remote operation section", error.getMessage)
  }

  @Test
  def emptyCommandFailsForWantOfAMetadataSection(): Unit =
    assertEquals("No metadata section found", compiler.compile("").failed.get.getMessage)

  @Test
  def copySectionThatIsNotAMappingFailsWithItsReason(): Unit = {
    // A bare path parses as a YAML string, not a mapping, so the message shows it as such a node.
    val ind = "#! META\nname: backup\ndescription: d\ntype: backup\n#! REMOTE::COPY\n/etc/os-release"

    val error = compiler.compile(ind).failed.get
    assertEquals("The copy operation isn't in a key/value format: YamlString(/etc/os-release)", error.getMessage)
  }
}
