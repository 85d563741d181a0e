package com.daldatix.ssh.utils.transfer

/**
  * Immutable path filter. Allows to filter-out the "." (current directory link) and ".." (parent directory link).
  */
object ParentLinkPathFilter {
  private val EXCLUDED_DIRECTORIES = Set(".", "..")

  /**
   * Compares the whole string, so only bare "." or ".." are rejected.
   */
  def accept(path: String): Boolean = !EXCLUDED_DIRECTORIES.contains(path)
}
