/*
 * Records command events through an SLF4J logger, putting the device IP into the MDC under one key
 * before each info line. Recording is on only while info logging is enabled. The encrypting
 * subclass encrypts the event and passes the ciphertext to the parent's record; if encryption
 * fails, it logs an error and records nothing.
 */
package com.daldatix.collector.recording

import org.slf4j.{Logger, MDC}
import com.daldatix.utils.common.crypto.v1.DaldatixCipherV1
import com.daldatix.utils.common.crypto.RootDaldatixCipher

import scala.util.{Failure, Success}

trait CommandRecorder {
  val logger: Logger

  def isRecordingEnabled: Boolean

  def record(appender: String, event: String): Unit
}

class SiftCommandRecorder(val logger: Logger) extends CommandRecorder {

  private val APPENDER_KEY = "device-ip"

  override def isRecordingEnabled: Boolean = {
    logger.isInfoEnabled()
  }

  override def record(appender: String, event: String): Unit = {
    if (!isRecordingEnabled) {
      return
    }
    // The MDC value is set before logging so the info line carries it, and it is never removed, so
    // it stays on the thread until overwritten.
    MDC.put(APPENDER_KEY, appender)
    logger.info(event)
  }
}

class EncryptedSiftCommandRecorder(logger: Logger) extends SiftCommandRecorder(logger) {

  private val cipher = RootDaldatixCipher(DaldatixCipherV1.default)

  override def record(appender: String, event: String): Unit = {
    if (!isRecordingEnabled) {
      return
    }

    cipher.encrypt(event) match {
      case Success(encrypted) => {
        super.record(appender, encrypted)
      }
      case Failure(e) => logger.error("Encryption failed", e)
    }
  }
}
