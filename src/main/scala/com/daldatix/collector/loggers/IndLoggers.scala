/*
 * Exposes one shared SLF4J logger, looked up by the name knowledge_logger.
 */
package com.daldatix.collector.loggers

import org.slf4j.LoggerFactory

object IndLoggers {
  val knowledgeLogger = LoggerFactory.getLogger("knowledge_logger")
}
