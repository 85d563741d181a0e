/*
 * Turns a PEM private key string into one KeyPair for SSHD, decrypting it with the passphrase when
 * the PEM block is encrypted. All the work happens at construction: parse, convert, then derive
 * the SSH key type. The three provider methods only return that single cached pair or its type.
 */
package com.daldatix.ssh.utils

import java.io._
import java.security.{KeyPair, Security}
import java.util.Collections

import com.daldatix.ssh.SshKeyFormatException
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl._
import org.bouncycastle.openssl.jcajce.{JcaPEMKeyConverter, JcePEMDecryptorProviderBuilder}

import scala.collection.JavaConversions._

case class SshdKeyPairProvider(privateKey: String, privateKeyPassphrase: String) extends KeyPairProvider {
  // Registers BouncyCastle so that the converter's "BC" provider name resolves. When another
  // instance has already registered it, the JDK ignores the repeat.
  Security.addProvider(new BouncyCastleProvider())

  private val reader = new PEMParser(new StringReader(privateKey))
  private val converter = new JcaPEMKeyConverter().setProvider("BC")
  val keyPair: KeyPair = reader.readObject() match {
    case keyPair: PEMKeyPair =>
      converter.getKeyPair(keyPair)
    case keyPair: PEMEncryptedKeyPair =>
      val decProvider = new JcePEMDecryptorProviderBuilder().build(privateKeyPassphrase.toCharArray)
      converter.getKeyPair(keyPair.decryptKeyPair(decProvider))
  }
  if(keyPair == null)
    throw new SshKeyFormatException("private key doesn't match PEM format", null)

  /**
   * Any algorithm other than RSA, DSA or EC raises a MatchError while the object is being
   * constructed.
   */
  val keyType: String = keyPair.getPrivate.getAlgorithm match {
    case "RSA" => KeyPairProvider.SSH_RSA
    case "DSA" => KeyPairProvider.SSH_DSS
    case "EC" => KeyPairProvider.ECDSA_SHA2_NISTP256
  }

  override def loadKeys(): java.lang.Iterable[KeyPair] =
    List(keyPair)

  /**
   * Returns null rather than throwing when the requested type differs from the one derived key
   * type.
   */
  override def loadKey(`type`: String): KeyPair = {
    if (keyType == `type`)
      keyPair
    else
      null
  }

  override def getKeyTypes(): java.util.Set[String] = Collections.singleton(keyType)
}
