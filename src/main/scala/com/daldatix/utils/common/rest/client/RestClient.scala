package com.daldatix.utils.common.rest.client

import akka.actor.ActorSystem
import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.{ConnectionContext, Http}
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.typesafe.scalalogging.StrictLogging
import javax.net.ssl.SSLContext

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Promise}

/**
  * Rest client which is backed by an akka-http cached host connection pool. We create a single connection pool that is
  * used to send out all the REST requests. By doing so we enable concurrency and utilize pipelining of requests.
  *
  * This class sends https requests to the given host and port, checking the server's certificate and host name against
  * the JVM's trust store (javax.net.ssl.trustStore).
  *
  * @param timeout          is global timeout for all REST calls, for it to take effect also set the same timeout value on the actor system
  * @param system           actor system
  * @param mat              akka stream's materializer
  * @param queueSize        - maximum allowed outstanding requests to be queued before invoking back pressure
  */
abstract class RestClient(serverHost: String,
                          serverPort: Int,
                          timeout: FiniteDuration,
                          system: ActorSystem,
                          mat: ActorMaterializer,
                          override val queueSize: Int) extends HttpRequestsQueue with StrictLogging {
  override implicit val ec: ExecutionContext = system.dispatcher

  override val cachedConnectionFlow = {
    val httpsContext = ConnectionContext.httpsClient(SSLContext.getDefault)

    Http()(system).cachedHostConnectionPoolHttps[Promise[HttpResponse]](serverHost, serverPort, httpsContext)
  }
  implicit val connectionTimeout: Timeout = Timeout(timeout)

  protected val baseUri = s"https://$serverHost:$serverPort/api/v1"
}
