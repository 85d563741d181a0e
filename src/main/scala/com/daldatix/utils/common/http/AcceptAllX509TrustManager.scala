package com.daldatix.utils.common.http

import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * Trusts every certificate chain, self-signed ones included.
 */
object AcceptAllX509TrustManager extends X509TrustManager {
  override def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()

  override def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()

  override def getAcceptedIssuers: Array[X509Certificate] = Array.empty
}
