package com.daldatix.collector.commands.connectors.http

import javax.net.ssl.SSLContext

import akka.actor.ActorSystem
import akka.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials}
import akka.http.scaladsl.model.{HttpRequest, Uri}
import akka.http.scaladsl.{ConnectionContext, HttpsConnectionContext}
import akka.stream.ActorMaterializer
import com.daldatix.apidata.collector.clients.{HttpBasicAuthentication, HttpCredentials}
import com.daldatix.collector.GenericFailure
import com.daldatix.utils.common.FutureHelper

import scala.collection.Set
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
  * Factory class for [[ConnectorHttpClient]]. This class takes care of creating and initializing an instance of [[ConnectorHttpClient]].
  * The connect method is responsible for finding the open https port.
  */
class ConnectorHttpClientFactory(httpConfiguration: HttpConfiguration, scheme: String, system: ActorSystem, materializer: ActorMaterializer, ec: ExecutionContext) {

  implicit private val implicitEc: ExecutionContext = ec

  def connect(host: String, hostNickname: String, credentials: Set[HttpCredentials]): Future[ConnectorHttpClient] = {
    val ports = httpConfiguration.ports().toSet
    val basicCredentials = credentials.collect { case credential: HttpBasicAuthentication => BasicHttpCredentials(credential.username, credential.password) }
    if (ports.isEmpty) {
      Future.failed(GenericFailure("No ports are configured"))
    } else {
      val attemptedFuture = for {
        host <- Try { Uri.Host(host) }
        context <- createContext()
      } yield tryClientsPerPort(ports, host, context, basicCredentials)

      attemptedFuture match {
        case Success(future) => future
        case Failure(e) => Future.failed(GenericFailure(s"Failed to connect to $hostNickname ($host)", Some(e)))
      }
    }
  }

  private def createContext(): Try[HttpsConnectionContext] = {
    Try {
      ConnectionContext.httpsClient(SSLContext.getDefault)
    }
  }

  private def tryClientsPerPort(ports: Set[Int], host: Uri.Host, context: HttpsConnectionContext, credentials: Set[BasicHttpCredentials]): Future[ConnectorHttpClient] = {
    //try to send a request without credentials and with each of the credentials
    val requests = Set(HttpRequest()) ++ credentials.map(c => HttpRequest().withHeaders(Authorization(c)))

    val responses = ports.flatMap(port => {
      val client = new ConnectorHttpClient(host, port, scheme, context, httpConfiguration, system, materializer, ec)
      requests.map(request => {
        client.execute(request).flatMap(response => {
          // Only the status is read; the body is discarded so that its pooled connection is freed.
          response.discardEntityBytes(materializer)
          if (response.status.isSuccess()) {
            Future.successful(client)
          } else {
            Future.failed(GenericFailure(s"Http response for port $port failed with status: ${response.status}"))
          }
        })
      })

    })
    
    //return the first client to respond with success.
    FutureHelper.firstSucceededOf(responses)
  }
}
