package com.daldatix.utils.common.http

import javax.net.ssl.{HostnameVerifier, SSLSession}

/**
 * Takes every host name as matching its certificate (devices and the server use their own
 * certificates).
 */
class AcceptAllHostnameVerifier extends HostnameVerifier {
  override def verify(hostname: String, session: SSLSession): Boolean = true
}
