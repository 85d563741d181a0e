/*
 * Compiles metadata YAML directly, with a YamlParser and no command sections, to check how a
 * requires block matches device tags and how the resource-command flag is read or rejected.
 */
package com.daldatix.collector.commands.dsl

import com.daldatix.collector.commands.CollectorMonitoringCommandMetadata
import org.junit.Assert._
import org.junit.Test

class CollectorCommandMetadataDslCompilerTest {
  private val compiler = new CollectorCommandMetadataDslCompiler(new YamlParser)

  /**
   * Appends the requires text to a minimal interrogation header; get throws on a failed compile,
   * so a bad block fails the test here.
   */
  private def requirements(requires: String) =
    compiler.compile(s"name: a\ndescription: d\ntype: interrogation\n$requires").get.tagRequirements

  @Test
  def requirementsMatchTagsByEveryOperatorAndNoneMatchAnyTags(): Unit = {
    val req = requirements(
      """requires:
        |  vendor: acme
        |  os.name: {neq: legacy}
        |  serial: {exists: false}
        |  or:
        |    - {model: a}
        |    - {model: b, ssh: true}""".stripMargin)
    // These tags meet every condition, the or through its second branch; each check below breaks
    // or swaps one, and a missing key passes neq but fails equality.
    val tags = Map("vendor" -> "acme", "os.name" -> "linux", "model" -> "b", "ssh" -> "true")

    assertTrue(req.matches(tags))
    assertTrue(req.matches(tags - "os.name"))
    assertFalse(req.matches(tags + ("vendor" -> "other")))
    assertFalse(req.matches(tags - "vendor"))
    assertFalse(req.matches(tags + ("os.name" -> "legacy")))
    assertFalse(req.matches(tags + ("serial" -> "1")))
    assertFalse(req.matches(tags - "ssh"))
    assertTrue(req.matches(tags - "ssh" + ("model" -> "a")))
    // Only the plain equalities, including those inside the or branches, count as referenced; the
    // neq and exists conditions don't.
    assertEquals(Set("vendor" -> "acme", "model" -> "a", "model" -> "b", "ssh" -> "true"), req.keyValuesReferenced)
    assertTrue(requirements("").matches(Map.empty))
  }

  @Test
  def resourceDataIsReadFromTheOlderKeyWhenTheNewOneIsAbsentAndAMalformedValueFails(): Unit = {
    def compile(resource: String) = compiler.compile(s"name: a\ndescription: d\ntype: monitoring\n$resource")

    // Only resource_check is set here, yet the flag reads true.
    assertTrue(compile("resource_check: true").get.asInstanceOf[CollectorMonitoringCommandMetadata].resourceCommand)
    assertEquals("Resource command value is not a boolean value (true/false): maybe",
      compile("includes_resource_data: maybe").failed.get.getMessage)
  }
}
