package com.daldatix.ssh.utils.transfer

import java.nio.file._
import java.util.function.Predicate

/**
  * File wildcard filtration
  */
object WildcardPathChecker {
  private val PATH_WILDCARD_PREDICATE : Predicate[String] = """[\*\?\[\{]""".r.pattern.asPredicate()

  /**
    * Checks if the specified pattern contains wildcard that allows it to match more than one file system object
    * @param path - pattern to check
    * @return true if contains wildcard characters
    */
  def hasWildcard(path : String) : Boolean = {
    // Paths.get throws InvalidPathException for text the default file system cannot parse.
    val normalizedPath = Paths.get(path).toString
    // find semantics: one *, ?, [ or { anywhere counts, escaped or not.
    PATH_WILDCARD_PREDICATE.test(normalizedPath)
  }
}
