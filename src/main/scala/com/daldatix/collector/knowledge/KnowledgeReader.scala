/*
 * Reads the one file found under a path into a string, returning a Failure with GenericFailure
 * when the walk finds no file or more than one.
 */
package com.daldatix.collector.knowledge

import com.daldatix.collector.GenericFailure
import com.daldatix.utils.common.filesystem.FileUtils

import scala.util.{Failure, Success, Try}

/**
 * Reads KB contents
 *
 */
class KnowledgeReader {

  /**
   * Reads file contents
   *
   * @param path to read
   * @return its contents
   */
  def readFile(path: String): Try[String] = {
    // The outer Try catches exceptions thrown during the walk, and flatten merges it with the
    // inner result into one Try.
    Try[Try[String]] {
      // Every file is accepted, and only its content is kept.
      val fileContents = FileUtils.walkFileTreeAndParse[String](path)((_, content) => content)(_ => true)
      if (fileContents.isEmpty) {
        Failure(new GenericFailure("Couldn't find any file in path: " + path))
      } else if (fileContents.size > 1) {
        Failure(new GenericFailure("Found more than one file in path: " + path))
      } else {
        Success(fileContents.head)
      }
    }.flatten
  }
}
