package com.daldatix.collector.commands.connectors.http

import scala.concurrent.duration.FiniteDuration

object HttpConfig {
  /**
   * Names of the device parameters that give a device's own HTTP and HTTPS ports.
   */
  val HTTP_PORT = "HTTP_Port"
  val HTTPS_PORT = "HTTPS_Port"
  val DEFAULT_HTTP_PORT = 80
  val DEFAULT_HTTPS_PORT = 443
}

/**
 * Settings of the HTTP connector of one device; portsToTry are the ports its connect tries.
 */
case class HttpConfiguration(portsToTry: Seq[Int], concurrencyLevel: Int, tcpTimeout: FiniteDuration, lowCreditThreshold: Int) {
  def ports(): Seq[Int] = portsToTry
}
