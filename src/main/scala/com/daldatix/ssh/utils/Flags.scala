package com.daldatix.ssh.utils

/**
 * A set of named values; each member is made as `new FlagValue(n)` and compares by its number.
 */
trait Flags {
  type Flag = Flags.FlagValue
}

object Flags {

  case class FlagValue(value: Int)

}
