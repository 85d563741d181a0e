package com.daldatix.utils.common.rest.client

import akka.actor.ActorSystem
import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.{ConnectionContext, Http}
import akka.stream.ActorMaterializer
import akka.util.Timeout
import com.daldatix.utils.common.http.{AcceptAllHostnameVerifier, AcceptAllX509TrustManager}
import com.typesafe.scalalogging.StrictLogging
import com.typesafe.sslconfig.akka.AkkaSSLConfig
import javax.net.ssl.SSLContext

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Promise}

/**
  * Rest client which is backed by an akka-http cached host connection pool. We create a single connection pool that is
  * used to send out all the REST requests. By doing so we enable concurrency and utilize pipelining of requests.
  *
  * This class sends https requests to the given host and port, accepting any certificate and should be used only for
  * internal purposes where access to the target server is authenticated and encrypted on a different layer and when
  * the challenge involved in getting the correct certificate to the system set up is greater than the benefit.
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
    val sslConfig: AkkaSSLConfig = AkkaSSLConfig.get(system).mapSettings { s =>
      s.withHostnameVerifierClass(classOf[AcceptAllHostnameVerifier].asInstanceOf[Class[javax.net.ssl.HostnameVerifier]])
    }

    val sslContext = SSLContext.getInstance("TLS")
    // deepcode ignore InsecureTrustManagerHostVerifier: any certificate is accepted, for internal communication only.
    sslContext.init(Array.empty, Array(AcceptAllX509TrustManager), null)
    val httpsContext = ConnectionContext.https(sslContext, Some(sslConfig))

    Http()(system).cachedHostConnectionPoolHttps[Promise[HttpResponse]](serverHost, serverPort, httpsContext)
  }
  implicit val connectionTimeout: Timeout = Timeout(timeout)

  protected val baseUri = s"https://$serverHost:$serverPort/api/v1"
}
