package com.daldatix.utils.common.rest.api

import akka.http.scaladsl.model.headers.{ModeledCustomHeader, ModeledCustomHeaderCompanion}

import scala.util.Try

trait CustomHeaders {

  /**
    * Custom header, to be used in responses of paged resources.
    * It contains the total items count.
    * @param totalCount the total items count
    */
  final class `X-Total-Count`(val totalCount: Int) extends ModeledCustomHeader[`X-Total-Count`] {
    /**
     * Akka HTTP renders this header only in responses, never in requests.
     */
    override def renderInRequests(): Boolean = false
    override def renderInResponses(): Boolean = true
    override val companion: `X-Total-Count`.type = `X-Total-Count`
    override def value(): String = totalCount.toString
    /**
     * Equality and hashCode both depend only on the count.
     */
    override def equals(obj: scala.Any): Boolean = obj match {
      case other: `X-Total-Count` => other.totalCount == totalCount
      case _ => false
    }
    override def hashCode(): Int = totalCount.hashCode()
  }

  /**
    * Custom header, to be used in responses of paged resources.
    * It contains the total items count.
    */
  object `X-Total-Count` extends ModeledCustomHeaderCompanion[`X-Total-Count`] {

    def apply(count: Int): `X-Total-Count` = new `X-Total-Count`(count)

    override val name: String = "X-Total-Count"

    /**
     * Non-numeric or out-of-Int-range values yield a Failure instead of throwing.
     */
    override def parse(value: String): Try[`X-Total-Count`] = Try(new `X-Total-Count`(value.toInt))
  }

}

/**
 * Lets callers import the headers without mixing in the trait.
 */
object CustomHeaders extends CustomHeaders
