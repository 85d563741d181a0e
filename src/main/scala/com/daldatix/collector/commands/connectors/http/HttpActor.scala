/*
 * Runs HTTP operations through a pooled client while moving between four receive states:
 * disconnected, connecting, connected and disconnecting. A Connect starts an asynchronous client
 * connection, and its outcome is piped back to the actor as a private message. Only the connected
 * state builds requests: it fills placeholders in the URL and headers from dynamic variables, tags
 * and credentials, sends the request, reads the whole body and pipes the result back wrapped with
 * the original requester. The mutable pendingResults counter spans the connected and disconnecting
 * states, so a Disconnect waits until the count of piped results reaches zero before every waiting
 * initiator is told Disconnected.
 */
package com.daldatix.collector.commands.connectors.http

import akka.actor.{ActorRef, Props}
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.{ Authorization, BasicHttpCredentials }
import akka.pattern.pipe
import akka.stream.ActorMaterializer
import akka.util.ByteString
import com.daldatix.apidata.collector.clients._
import com.daldatix.collector.GenericFailure
import com.daldatix.collector.commands.connectors.ConnectorProtocol
import com.daldatix.collector.commands.connectors.http.HttpActor._
import com.daldatix.collector.commands.connectors.messages._
import com.daldatix.collector.commands.GlobalVariablesNames
import com.daldatix.collector.commands.remote.HttpOperation
import com.daldatix.utils.common.StringHelper
import com.daldatix.utils.common.TryHelper._
import com.daldatix.utils.common.actors.{ReceiveHelper, UnhandledMessageListener}
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.instrument.measures.metrics.Timer

import scala.collection.Set
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.util.{Failure, Success, Try}

/**
 * An actor that can receive RemoteOperations and execute them
 */
class HttpActor(httpConfiguration: HttpConfiguration,
  scheme: String,
  materializer: ActorMaterializer
)(
  implicit val metricMeasurer: MetricMeasurer
) extends InstrumentedActor with UnhandledMessageListener {
  import ReceiveHelper._

  /**
   * Executor for the Future combinators used when connecting and processing responses; those
   * callbacks run off the actor's thread, which is why their outcomes come back through the
   * mailbox via pipeTo instead of changing state directly.
   */
  private implicit val ec: ExecutionContextExecutor = context.dispatcher

  /**
   * Built once per actor and reused by each Connect to produce a ConnectorHttpClient.
   */
  private val clientFactory = new ConnectorHttpClientFactory(
    httpConfiguration,
    scheme,
    context.system,
    materializer,
    context.dispatcher
  )

  // Operations whose result has not come back through the mailbox yet. The client stops counting a
  // request as busy once its headers arrive, while its body may still be read.
  private var pendingResults = 0

  /**
   * Each state is a method returning a Receive, and changeState swaps it in; data such as the
   * initiator, credentials and client travel as parameters rather than fields.
   */
  override def receive: Receive = disconnected

  /**
   * Only a Connect with HTTPS details does any work here; executions are refused at once with zero
   * duration, and both GetStatus and Disconnect answer Disconnected.
   */
  private def disconnected: Receive = customReceiveToGeneric[ConnectorInstruction] {
    case Connect(host, hostNickname, HttpsConnectionDetails(credentials)) =>
      log.info("HttpActor connecting")
      // The sender must be read now, because the connection outcome later arrives from self, so
      // the initiator is passed into the connecting state.
      val initiator = sender()
      // A failed connect is recovered into FailedHttpConnectionAttempt, so pipeTo delivers a
      // message the connecting state matches instead of a Status.Failure.
      val attempt = clientFactory.connect(host, hostNickname, credentials)
        .map(SuccessfulHttpConnectionAttempt)
        .recover { case e => FailedHttpConnectionAttempt(e) }

      attempt pipeTo self

      // Switching immediately makes any second Connect during the attempt get refused.
      changeState(connecting(initiator, credentials), "connecting")

    case Execute(_: HttpOperation, commandName, dynamicVariables, _) =>
      sender ! ConnectorExecutionFailed(
        protocol = PROTOCOL,
        commandName = commandName,
        dynamicVariables = dynamicVariables,
        duration = Duration.Zero,
        reason = "Connector is disconnected"
      )

    case GetStatus | Disconnect => sender ! Disconnected(PROTOCOL)
  }

  private def connecting(
    initiator: ActorRef,
    credentials: Set[HttpCredentials]
  ): Receive = join(
    customReceiveToGeneric[ConnectorInstruction] {
      // Only one attempt runs at a time; the first initiator still receives its outcome.
      case Connect(_, _, _: HttpsConnectionDetails) => sender ! ConnectionFailed(PROTOCOL, reason = "Already attempting connection")

      case Execute(_: HttpOperation, commandName, dynamicVariables, _) =>
        sender ! ConnectorExecutionFailed(
          protocol = PROTOCOL,
          commandName = commandName,
          dynamicVariables = dynamicVariables,
          duration = Duration.Zero,
          reason = "Connector is attempting connection"
        )

      case GetStatus => sender ! AttemptingConnection(PROTOCOL)

      // Two replies go out: the initiator waiting on the attempt learns it failed, and the
      // requester of the disconnect gets Disconnected.
      case Disconnect =>
        initiator ! ConnectionFailed(
          protocol = PROTOCOL,
          reason = "Connector was requested to disconnect before establishing a connection"
        )

        sender ! Disconnected(PROTOCOL)

        changeState(disconnected, "disconnected")
    },

    customReceiveToGeneric[HttpConnectionAttempt] {
      case SuccessfulHttpConnectionAttempt(client) =>
        // Credentials from the Connect are carried into the connected state and applied to every
        // request.
        changeState(connected(client, credentials), "connected")

        initiator ! ConnectionEstablished(
          protocol = PROTOCOL,
          status = Connected(
            protocol = PROTOCOL,
            availableConnections = client.availableConnections,
            busyConnections = client.busyConnections
          )
        )

      case FailedHttpConnectionAttempt(cause) =>
        // Returning to disconnected lets a later Connect retry.
        changeState(disconnected, "disconnected")

        initiator ! ConnectionFailed(
          protocol = PROTOCOL,
          reason = s"Couldn't establish connection",
          cause = Some(cause)
        )
    }
  )

  private def connected(
    client: ConnectorHttpClient,
    credentials: Set[HttpCredentials]
  ): Receive = join(
    customReceiveToGeneric[ConnectorInstruction] {
      case Connect(_, _, _: HttpsConnectionDetails) => sender ! ConnectionFailed(PROTOCOL, reason = "Connector is already connected")

      case Execute(operation: HttpOperation, commandName, dynamicVariables, tags) =>
        val requester = sender()

        // A parse failure is answered at once with zero duration and never touches pendingResults.
        parseRequest(operation, dynamicVariables, tags, credentials) match {
          case Success(request) =>
            // When the response arrives we will want to tell the requester that the operation has finished.
            // For that we send the result to ourselves and then forward to the requester a message with just
            // the result

            val timer = findTimer(s"http-operation:$commandName").time()

            // The timer started just above is stopped inside processResponse, whether the body is
            // read or something fails, and its elapsed time becomes the result's duration.
            val futureResponse = client.execute(request)
            val futureResult = processResponse(futureResponse, commandName, dynamicVariables, timer)
              .map(HttpOperationResponse(requester, _))

            // processResponse recovers failures into ConnectorExecutionFailed values, so the piped
            // future normally arrives as an HttpOperationResponse, whose handler decrements this
            // count.
            pendingResults += 1
            futureResult pipeTo self

          case Failure(e) =>
            requester ! ConnectorExecutionFailed(
              protocol = PROTOCOL,
              commandName = commandName,
              dynamicVariables = dynamicVariables,
              duration = Duration.Zero,
              reason = "Failed to parse operation",
              cause = Some(e)
            )
        }

      case GetStatus =>
        sender ! Connected(
          protocol = PROTOCOL,
          availableConnections = client.availableConnections,
          busyConnections = client.busyConnections
        )

      case Disconnect =>
        val initiator = sender()
        // With nothing in flight the disconnect completes now; otherwise the actor waits. Example:
        // two requests outstanding gives pendingResults 2, so Disconnect moves to disconnecting,
        // and the second forwarded result sends Disconnected.
        if (pendingResults == 0) {
          changeState(disconnected, "disconnected")
          initiator ! Disconnected(PROTOCOL)
        } else {
          changeState(disconnecting(client, Set(initiator)), "disconnecting")
        }
    },

    // Receiving a response from an HTTP operation. Forwarding the result to the requester
    customReceiveToGeneric[HttpOperationResponse] {
      case HttpOperationResponse(requester, result) =>
        // Kept in step with the increment made when the result was piped.
        pendingResults -= 1
        requester ! result
    }
  )

  /**
   * New work and connections are refused while waiting; further Disconnect requesters join the
   * set, so a repeated sender is notified once.
   */
  private def disconnecting(
    client: ConnectorHttpClient,
    initiators: Set[ActorRef]
  ): Receive = join(
    customReceiveToGeneric[ConnectorInstruction] {
      case Connect(_, _, _: HttpsConnectionDetails) => sender ! ConnectionFailed(PROTOCOL, reason = "Connector is disconnecting")

      case Execute(_: HttpOperation, commandName, dynamicVariables, _) =>
        sender ! ConnectorExecutionFailed(
          protocol = PROTOCOL,
          commandName = commandName,
          dynamicVariables = dynamicVariables,
          duration = Duration.Zero,
          reason = "Connector is disconnecting"
        )

      case GetStatus => sender ! Disconnecting(PROTOCOL)

      case Disconnect => changeState(disconnecting(client, initiators + sender()))
    },

    // Receiving a response from an HTTP operation. Forwarding the result to the requester
    customReceiveToGeneric[HttpOperationResponse] {
      case HttpOperationResponse(requester, result) =>
        pendingResults -= 1
        requester ! result

        // Only a response arrival can complete the disconnect, so the pending count is rechecked
        // after every forwarded result.
        if (pendingResults == 0) {
          changeState(disconnected, "disconnected")

          for (initiator <- initiators) {
            initiator ! Disconnected(PROTOCOL)
          }
        }
    }
  )

  private def parseRequest(
    operation: HttpOperation,
    dynamicVariables: Map[String, String],
    tags: Map[String, String],
    credentials: Set[HttpCredentials]
  ): Try[HttpRequest] = {
    // Tags are appended after dynamic variables, so on a shared key the tag wins: "env" -> "a" in
    // variables and "env" -> "b" in tags gives "b".
    val variables = dynamicVariables ++ tags

    def parseHeader(key: String, value: String): Try[HttpHeader] = {
      HttpHeader.parse(key, value) match {
        // Akka's header parser either returns a header or error info; both are mapped to a Try.
        case HttpHeader.ParsingResult.Ok(header, _) => Success(header)

        case HttpHeader.ParsingResult.Error(info) =>
          Failure(GenericFailure(s"Failed to parse header: ($key -> $value). Info: $info"))
      }
    }

    // Key and value both pass through variable formatting; because this is a for over Try, a
    // failure formatting the key skips the value and the parse.
    def parseRawHeader(rawKey: String, rawValue: String): Try[HttpHeader] = for {
      key <- StringHelper.format(rawKey, variables)
      value <- StringHelper.format(rawValue, variables)

      header <- parseHeader(key, value)
    } yield header

    // TryHelper's flattenAttempts turns the per-header Try values into one Try of the whole
    // sequence.
    def parseHeaders: Try[scala.collection.immutable.Seq[HttpHeader]] = {
      operation.headers
        .map { case (key, value) => parseRawHeader(key, value) }
        .to[scala.collection.immutable.Seq]
        .flattenAttempts
    }

    // Try captures anything thrown by formatting or by Uri.apply, such as an invalid URI after
    // substitution.
    def parseUri: Try[Uri] = Try {
      val uriString = StringHelper.formatUnchecked(operation.url, variables)
      Uri.apply(uriString)
    }

    // The body is sent exactly as written; no placeholders are substituted in it.
    val entity = operation.body.map(HttpEntity(_)).getOrElse(HttpEntity.Empty)

    val requestAttempt = for {
      // The URI is parsed first, so when it fails the headers are never parsed.
      uri <- parseUri
      headers <- parseHeaders
    } yield HttpRequest(
      method = operation.method,
      uri = uri,
      headers = headers,
      entity = entity
    )

    // After credentials are applied, the URI text with placeholders restored is formatted against
    // an empty map; the request is kept unchanged, and only a formatting failure stops it.
    requestAttempt
      .flatMap(request => withCredentials(request, credentials))
      .flatMap { request =>
        // Just want to verify that there are no missing variables after we added the credentials
        StringHelper.format(withPlaceholders(request.uri), Map.empty).map(_ => request)
      }
  }

  /**
   * Each credential becomes its own variable map, the URI is rendered once per map, and at most
   * one rendering may differ from the original URI.
   */
  private def withCredentials(request: HttpRequest, credentials: Set[HttpCredentials]): Try[HttpRequest] = {
    import GlobalVariablesNames._

    // Mapping a Set yields a Set, so two credentials that produce the same variable map collapse
    // into one candidate.
    val credentialsVars = credentials.map {
      case ApiKey(apiKey) =>
        Map(s"$CREDENTIALS_PREFIX.$API_KEY_TAG" -> apiKey)

      case HttpBasicAuthentication(username, password) =>
        Map(
          s"$CREDENTIALS_PREFIX.$USERNAME_TAG" -> username,
          s"$CREDENTIALS_PREFIX.$PASSWORD_TAG" -> password
        )
    }

    // A candidate equal to the request's URI means that credential changed nothing in it.
    def parseUris: Try[Set[Uri]] = {
      credentialsVars
        .map { vars =>
          Try {
            val uriString = StringHelper.formatUnchecked(withPlaceholders(request.uri), vars)
            Uri(uriString)
          }
        }
        .flattenAttempts
    }

    def validateAtMostOneDifferentUri(uris: Set[Uri]): Try[Unit] = {
      // At most one Uri may be different the original one, because we support at most one type of credentials in a request
      if (uris.count(_ != request.uri) > 1) {
        Failure(GenericFailure("More than one credentials method used in request: " + request.uri))
      } else {
        Success(())
      }
    }

    // A differing candidate replaces the URI; otherwise basic authentication, if present, becomes
    // an Authorization header, and an API key alone leaves the request as it was.
    parseUris.flatMap { uris =>
      validateAtMostOneDifferentUri(uris).map { _ =>
        // At this point we are guaranteed that at most one Uri is different than the original
        // If there is one, we choose it. Otherwise, we use the original one.

        uris
          .find(_ != request.uri)
          .map(uri => request.copy(uri = uri))
          .getOrElse(
            // If we do not have new Uri, it means that there are no variables in the Uri, so we can only
            // support http Basic authentication by adding a header

            credentials
              .collectFirst {
                // With several basic credentials, which one is taken follows the Set's iteration
                // order.
                case HttpBasicAuthentication(username, password) => request.copy(headers =
                  request.headers :+ Authorization(BasicHttpCredentials(username, password))
                )
              }
              // If we do not have an Authentication header, simply use the original request
              .getOrElse(request)
          )
      }
    }
  }

  /**
   * Reads the full body as UTF-8 text for every status, and only 200 OK yields a success.
   */
  private def processResponse(
    futureResponse: Future[HttpResponse],
    commandName: String,
    dynamicVariables: Map[String, String],
    timer: Timer
  ): Future[ConnectorExecutionResult] = {
    // The timer is stopped wherever the outcome is decided; if stop returns nothing, the duration
    // is zero.
    def fail(reason: String, cause: Option[Throwable] = None) = {
      ConnectorExecutionFailed(
        protocol = PROTOCOL,
        commandName = commandName,
        dynamicVariables = dynamicVariables,
        duration = timer.stop().getOrElse(0.seconds),
        reason = reason,
        cause = cause
      )
    }

    futureResponse
      .flatMap { response =>
        // runFold concatenates every chunk into one ByteString in memory; reading the body in full
        // also consumes the entity whatever the status.
        response.entity.dataBytes
          .runFold(ByteString(""))(_ ++ _)(materializer)
          .map(_.utf8String)
          .map { s =>
            response.status match {
              // Only exactly 200 succeeds: a 201 or 204 fails with its status and body in the
              // reason.
              case StatusCodes.OK =>
                ConnectorExecutionSucceeded(
                  protocol = PROTOCOL,
                  commandName = commandName,
                  dynamicVariables = dynamicVariables,
                  duration = timer.stop().getOrElse(0.seconds),
                  result = s
                )

              case other => fail(s"Operation failed with status: $other. Body: $s")
            }
          }
          .recover {
            // This covers failures while reading or decoding the body, when the status is already
            // known.
            case e =>
              fail(reason = s"Failed to get body of response with status: ${response.status}", cause = Some(e))
          }
      }
      .recover {
        // This covers failures of the request itself, before any response arrived.
        case e => fail(reason = "Operation failed before getting a response", cause = Some(e))
      }
  }
}

object HttpActor {
  object HttpProtocol extends ConnectorProtocol {
    /**
     * Reported as the protocol of every status and result this actor sends.
     */
    override val name: String = "https"
  }

  private val PROTOCOL = HttpProtocol

  /**
   * The URI's text with its placeholders as written: Uri renders "${x}" as "$%7Bx%7D".
   */
  private def withPlaceholders(uri: Uri): String = uri.toString.replace("%7B", "{").replace("%7D", "}")

  /**
   * Props captures the constructor arguments, so each new actor gets the same configuration,
   * scheme and materializer.
   */
  def props(
    httpConfiguration: HttpConfiguration,
    scheme: String,
    materializer: ActorMaterializer
  )(
    implicit metricMeasurer: MetricMeasurer
  ): Props = Props(new HttpActor(httpConfiguration, scheme, materializer))

  /**
   * Selects this connector in Connect messages; its credentials become the set used for every
   * request once connected.
   */
  case class HttpsConnectionDetails(
    credentials: Set[HttpCredentials]
  ) extends ConnectionDetails {
    override val protocol: ConnectorProtocol = HttpProtocol
  }

  /**
   * Piped from the connect future back to the actor; being private, only this actor produces them.
   */
  private sealed trait HttpConnectionAttempt
  private case class FailedHttpConnectionAttempt(cause: Throwable) extends HttpConnectionAttempt
  private case class SuccessfulHttpConnectionAttempt(client: ConnectorHttpClient) extends HttpConnectionAttempt

  // A message that will be sent to a the HttpActor when a response from an HTTP call arrives
  private case class HttpOperationResponse(requester: ActorRef, result: ConnectorExecutionResult)
}
