/*
 * Checks that the sifting logger writes each message to a file chosen by the device-ip MDC value
 * at the time of the call, and that a message logged while the key is unset goes to the fallback
 * file.
 */
package com.daldatix.utils.common.cli

import java.nio.file.{Files, Path}

import org.junit.Assert._
import org.junit.Test
import org.slf4j.MDC

class CliAppLoggerFactoryTest {

  private def read(file: Path): String = new String(Files.readAllBytes(file), "UTF-8")

  @Test
  def theSiftingLoggerWritesOneFilePerKey(): Unit = {
    val dir = Files.createTempDirectory("sift")
    // The expected file names show the settings at work: the prefix rec- plus the key value (or
    // unknown when unset) plus .log, under the given output folder.
    val logger = new CliAppLoggerFactory().createSiftingLogger("Sift", "command-runner/logback-commandrunner.xml",
      CliSiftingLoggerSettings("device-ip", "unknown", Some("rec-")), verboseConsole = false, outputPath = Some(dir.toString))

    try {
      MDC.put("device-ip", "1.1.1.1")
      logger.info("first")
      MDC.put("device-ip", "2.2.2.2")
      logger.info("second")
    } finally MDC.remove("device-ip")
    logger.info("third")

    assertTrue(read(dir.resolve("rec-1.1.1.1.log")).contains("first"))
    assertFalse(read(dir.resolve("rec-1.1.1.1.log")).contains("second"))
    assertTrue(read(dir.resolve("rec-2.2.2.2.log")).contains("second"))
    assertTrue(read(dir.resolve("rec-unknown.log")).contains("third"))
  }
}
