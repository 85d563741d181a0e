package com.daldatix.ssh

object types {
  /**
   * Says whether a line of command output is acceptable; a command whose output has a line that
   * some validator rejects fails.
   */
  type LineValidator = String => Boolean
}
