package com.daldatix.collector.commands.remote

import akka.http.scaladsl.model.{HttpMethod, HttpMethods}
import com.daldatix.collector.commands.connectors.ConnectorProtocol
import com.daldatix.collector.commands.connectors.http.HttpActor
import com.typesafe.scalalogging.StrictLogging

/**
  * Run HTTP request on a remote device.
  *
  * @param url     URL
  * @param method  HTTP Method
  * @param headers HTTP Headers
  * @param body    Optional body for the HTTP requests
  */
case class HttpOperation(url: String, method: HttpMethod = HttpMethods.GET, headers: Map[String, String] = Map(), body: Option[String] = None)
  extends RemoteOperation with StrictLogging {
  override def protocol: ConnectorProtocol = HttpActor.HttpProtocol

  /**
   * The tag key is taken from protocol.name, so renaming HttpActor.HttpProtocol changes the
   * required tag.
   */
  override def requiredTags: Map[String, String] = Map(protocol.name -> "true")

  /**
   * Headers and body appear verbatim in this string.
   */
  override def toString(): String = s"HttpOperation($method '$url', headers: $headers, body: $body)"
}
