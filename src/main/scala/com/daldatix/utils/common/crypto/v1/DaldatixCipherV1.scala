package com.daldatix.utils.common.crypto.v1

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64

import com.daldatix.utils.common.boot.config.TypesafeConfigurationFactory
import com.daldatix.utils.common.crypto.DaldatixCipher
import javax.crypto.Cipher
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}

import scala.util.Try

/**
 * AES/GCM: the text is base64 of a random 12-byte IV followed by the cipher text and its 16-byte tag.
 */
class DaldatixCipherV1(key: Array[Byte]) extends DaldatixCipher {
  import DaldatixCipherV1._

  private val secretKey = new SecretKeySpec(key, "AES")

  override val version: String = "v1"

  override def encrypt(text: String): Try[String] = Try {
    val iv = new Array[Byte](IV_LENGTH)
    random.nextBytes(iv)
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, iv))
    Base64.getEncoder.encodeToString(iv ++ cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
  }
}

object DaldatixCipherV1 {
  val KEY_SETTING = "daldatix.recording.cipher-key"
  private val TRANSFORMATION = "AES/GCM/NoPadding"
  private val IV_LENGTH = 12
  private val TAG_BITS = 128
  private val random = new SecureRandom()

  /**
   * Keyed by the base64 key of the setting daldatix.recording.cipher-key.
   */
  def default: DaldatixCipherV1 =
    new DaldatixCipherV1(Base64.getDecoder.decode(TypesafeConfigurationFactory.load().getString(KEY_SETTING)))
}
