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
}
