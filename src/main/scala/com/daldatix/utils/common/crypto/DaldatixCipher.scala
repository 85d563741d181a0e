package com.daldatix.utils.common.crypto

import scala.util.Try

trait DaldatixCipher {
  /**
   * Names the cipher's format, so that the reader of a text knows how it was made.
   */
  def version: String

  def encrypt(text: String): Try[String]
}

/**
 * Marks each text with the version of the cipher that made it, e.g. "v1:...".
 */
case class RootDaldatixCipher(cipher: DaldatixCipher) extends DaldatixCipher {
  override def version: String = cipher.version

  override def encrypt(text: String): Try[String] = cipher.encrypt(text).map(encrypted => s"$version:$encrypted")
}
