/*
 * Builds an Akka HTTP HTTPS connection context from a password-protected keystore read from a file
 * path or a classpath resource. Both public methods open a stream and pass it to the private
 * builder, which loads the keystore and then initialises a TLS SSLContext from it.
 */
package com.daldatix.utils.common.rest.client

import java.io.{FileInputStream, InputStream}
import java.security.{KeyStore, SecureRandom}

import akka.http.scaladsl.{ConnectionContext, HttpsConnectionContext}
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

object ConnectionContextBuilder {

  def httpsContextFromFile(password: String, keystorePath: String): HttpsConnectionContext = {
    val keystoreStream: InputStream = new FileInputStream(keystorePath)
    httpsContext(password, keystoreStream)
  }

  def httpsContextFromResource(password: String, keystoreResourcePath: String): HttpsConnectionContext = {
    // Gives null for a missing resource, which the builder's require then rejects.
    val keystoreStream: InputStream = getClass.getClassLoader.getResourceAsStream(keystoreResourcePath)
    httpsContext(password, keystoreStream)
  }

  private def httpsContext(password: String, keystoreStream: InputStream): HttpsConnectionContext = {
    val keystore = KeyStore.getInstance(KeyStore.getDefaultType)
    require(keystoreStream != null, "Keystore required!")
    try {
      keystore.load(keystoreStream, password.toCharArray)
    } finally {
      // Closes the stream even when loading fails, for example on a wrong password.
      keystoreStream.close()
    }

    val keyManagerFactory: KeyManagerFactory = KeyManagerFactory.getInstance("SunX509")
    keyManagerFactory.init(keystore, password.toCharArray)

    val tmf: TrustManagerFactory  = TrustManagerFactory.getInstance("SunX509")
    // The same keystore also serves as truststore, so only peers whose certificates chain to its
    // entries are trusted.
    tmf.init(keystore)

    val context = SSLContext.getInstance("TLS")
    context.init(keyManagerFactory.getKeyManagers, tmf.getTrustManagers, new SecureRandom)
    ConnectionContext.https(context)
  }
}
