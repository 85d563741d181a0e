package com.daldatix.utils.common.cli

/**
 * Splits a logger's events into one file per value of the MDC key: prefix + value + ".log".
 * Events without the key go to the file of the default value.
 */
case class CliSiftingLoggerSettings(discriminatorKey: String, defaultDiscriminatorValue: String, logFilePrefix: Option[String])
