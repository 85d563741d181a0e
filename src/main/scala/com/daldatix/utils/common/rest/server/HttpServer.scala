/*
 * Serves an akka-http route over TLS on a given host and port, and can later release that port.
 * start builds a materializer and an SSL context from a PKCS12 keystore on the classpath, then
 * blocks until the bind completes or times out. The resulting binding is stored so that stop can
 * unbind it before shutting down the client connection pools.
 */
package com.daldatix.utils.common.rest.server

import java.security.{SecureRandom, KeyStore}
import javax.net.ssl.{TrustManagerFactory, KeyManagerFactory, SSLContext}

import akka.actor.ActorSystem
import akka.http.scaladsl.server._
import akka.http.scaladsl.{ConnectionContext, Http}
import akka.stream.ActorMaterializer
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.util.{Failure, Success}

class HttpServer(host: String, port: Int, route: Route)(implicit system: ActorSystem) extends StrictLogging {

	import HttpServer._

	def this(configuration: HttpServerConfig, route: Route)(implicit system: ActorSystem) = {
		this(configuration.host, configuration.port, route)
	}

	/**
	 * Set only after a successful start; if start never succeeded, stop skips unbinding and only
	 * shuts down the pools.
	 */
	private var binding: Option[Http.ServerBinding] = None

	def start(): Unit = {
		logger.info(s"Starting HTTP server on $host:$port")
		implicit val materializer = ActorMaterializer()
		val bindFuture = Http().bindAndHandle(route, host, port, connectionContext = httpsContext())

		// Await.ready throws TimeoutException if the bind takes longer than 60 seconds; otherwise
		// the future is complete, so value.get always holds a result.
		Await.ready(bindFuture, BIND_TIMEOUT).value.get match {
			case Success(b) =>
				binding = Some(b)
				logger.info("HTTP server started")
			case Failure(ex) =>
				logger.error("HTTP server failed to start", ex)
				// Rethrown so a failed bind, for example a port already in use, aborts the caller.
				throw ex
		}
	}

	def stop(): Future[Unit] = {
		import system.dispatcher
		// The port is released first, then the client connection pools are closed.
		Future.sequence(binding.map(_.unbind()).toSeq).flatMap(_ => Http().shutdownAllConnectionPools())
	}

	private def httpsContext(): ConnectionContext = {
		val ks: KeyStore = KeyStore.getInstance("PKCS12")
		val keystore: java.io.InputStream = getClass.getClassLoader.getResourceAsStream("http/cert.p12")
		val pw = "<keystore-password>".toCharArray
		// A missing resource stream fails here with IllegalArgumentException before any load is
		// attempted.
		require(keystore != null, "Keystore required!")
		try ks.load(keystore, pw) finally keystore.close()

		val keyManagerFactory: KeyManagerFactory = KeyManagerFactory.getInstance("SunX509")
		keyManagerFactory.init(ks, pw)

		val tmf: TrustManagerFactory = TrustManagerFactory.getInstance("SunX509")
		// The same keystore serves as both key material and trust store.
		tmf.init(ks)

		val sslContext: SSLContext = SSLContext.getInstance("TLS")
		sslContext.init(keyManagerFactory.getKeyManagers, tmf.getTrustManagers, new SecureRandom)
		ConnectionContext.https(sslContext)
	}

}

object HttpServer {
	private val BIND_TIMEOUT = 60.seconds
}
