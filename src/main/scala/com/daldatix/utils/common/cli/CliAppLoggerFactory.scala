package com.daldatix.utils.common.cli

import java.io.File

import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.classic.sift.{MDCBasedDiscriminator, SiftingAppender}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.core.{Appender, Context, FileAppender}
import ch.qos.logback.core.sift.AppenderFactory
import org.slf4j.Logger

/**
 * Loggers of a command-line program, each in a logger context of its own configured from a
 * Logback resource. The resource is given CONSOLE_LEVEL (DEBUG when verbose, else INFO) and may set
 * the context property FILE_PATTERN for the files added here.
 */
class CliAppLoggerFactory {
  import CliAppLoggerFactory._

  /**
   * A logger writing to the console and, when a path is given, to that file too.
   */
  def createLogger(name: String, configResource: String, verboseConsole: Boolean, outputFilePath: Option[String]): Logger = {
    val context = configure(name, configResource, verboseConsole)
    val logger = context.getLogger(name)
    outputFilePath.foreach(path ⇒ logger.addAppender(fileAppender(context, path)))
    logger
  }

  /**
   * A logger writing one file per value of the settings' MDC key into the output directory (the
   * working directory when none is given); it reaches the console only when verbose.
   */
  def createSiftingLogger(name: String, configResource: String, settings: CliSiftingLoggerSettings,
                          verboseConsole: Boolean, outputPath: Option[String]): Logger = {
    val context = configure(name, configResource, verboseConsole)
    val logger = context.getLogger(name)
    logger.setAdditive(verboseConsole)
    val directory = new File(outputPath.getOrElse("."))

    val discriminator = new MDCBasedDiscriminator()
    discriminator.setContext(context)
    discriminator.setKey(settings.discriminatorKey)
    discriminator.setDefaultValue(settings.defaultDiscriminatorValue)
    discriminator.start()

    val sifting = new SiftingAppender()
    sifting.setName(s"$name-SIFT")
    sifting.setContext(context)
    sifting.setDiscriminator(discriminator)
    sifting.setAppenderFactory(new AppenderFactory[ILoggingEvent] {
      override def buildAppender(context: Context, value: String): Appender[ILoggingEvent] =
        fileAppender(context, new File(directory, settings.logFilePrefix.getOrElse("") + value + ".log").getPath)
    })
    sifting.start()
    logger.addAppender(sifting)
    logger
  }

  private def configure(name: String, configResource: String, verboseConsole: Boolean): LoggerContext = {
    val context = new LoggerContext()
    context.setName(name)
    context.putProperty("CONSOLE_LEVEL", if (verboseConsole) "DEBUG" else "INFO")
    val configurator = new JoranConfigurator()
    configurator.setContext(context)
    configurator.doConfigure(getClass.getClassLoader.getResource(configResource))
    context
  }
}

object CliAppLoggerFactory {
  private val DEFAULT_FILE_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level %logger - %msg%n"

  private def fileAppender(context: Context, path: String): Appender[ILoggingEvent] = {
    val encoder = new PatternLayoutEncoder()
    encoder.setContext(context)
    encoder.setPattern(Option(context.getProperty("FILE_PATTERN")).getOrElse(DEFAULT_FILE_PATTERN))
    encoder.start()

    val appender = new FileAppender[ILoggingEvent]()
    appender.setName(s"FILE-$path")
    appender.setContext(context)
    appender.setFile(path)
    appender.setEncoder(encoder)
    appender.start()
    appender
  }

  implicit class LoggerConversions(val logger: Logger) extends AnyVal {
    def asScalaLogger: com.typesafe.scalalogging.Logger = com.typesafe.scalalogging.Logger(logger)
  }
}
