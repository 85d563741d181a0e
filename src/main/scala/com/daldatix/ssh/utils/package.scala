package com.daldatix.ssh

import expect4j.{Consumer, Expect4j}

package object utils {

  private val consumerField = {
    val field = classOf[Expect4j].getDeclaredField("consumer")
    field.setAccessible(true)
    field
  }

  implicit class Expect4jSkip(val expect4j: Expect4j) extends AnyVal {
    /**
     * Drops up to n characters of the output read so far and not yet matched, so that the next
     * expect sees only what arrives later. Inside a closure of a running expect the reader is held
     * off, so this drops the whole unread output there.
     */
    def skip(n: Int): Unit = consumerField.get(expect4j).asInstanceOf[Consumer].resume(n)
  }

}
