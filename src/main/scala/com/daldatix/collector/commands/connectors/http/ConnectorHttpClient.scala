/*
 * Sends HTTP requests with Akka HTTP's singleRequest, first rewriting each request's URI to a
 * fixed scheme, host and port and passing the given HTTPS context. It counts the requests in
 * flight under the inherited readers-writer lock. The count rises before a request is sent and
 * falls once its response future completes. busyConnections reads that count, while
 * availableConnections always reports Int.MaxValue.
 */
package com.daldatix.collector.commands.connectors.http

import akka.actor.ActorSystem
import akka.http.scaladsl.model.Uri.Host
import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import akka.http.scaladsl.{Http, HttpsConnectionContext}
import akka.stream.ActorMaterializer
import com.daldatix.utils.common.concurrency.ReadersWriterLockHelper

import scala.concurrent.{ExecutionContext, Future}

class ConnectorHttpClient(host: Host, port: Int, scheme: String, context: HttpsConnectionContext,
                          httpConfiguration: HttpConfiguration,
                          system: ActorSystem, materializer: ActorMaterializer, ec: ExecutionContext) extends ReadersWriterLockHelper {

	/**
	 * Requests sent whose futures have not yet completed; it changes only inside write blocks.
	 */
	@volatile private var openRequests = 0

	def execute(request: HttpRequest): Future[HttpResponse] = {
		// Redirect the request to this client's scheme, host and port
		val authority = request.uri.authority.copy(host = host, port = port)
		val uri = request.uri.copy(scheme = scheme, authority = authority)

		val finalRequest = request.copy(uri = uri)

		write {
			openRequests += 1
		}

		// andThen runs on both success and failure, so a failed request still lowers the count. It
		// returns the original future, so the value t is discarded.
		Http(system).singleRequest(finalRequest, context).andThen {
			case t =>
				write {
					openRequests -= 1
				}
				t
		}(ec)
	}

	def availableConnections(): Int = Int.MaxValue

	def busyConnections(): Int = read {
		openRequests
	}
}
