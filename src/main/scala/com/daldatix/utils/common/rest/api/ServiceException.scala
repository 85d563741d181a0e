/*
 * Exception with a message and an optional cause, plus a shorthand constructor taking a plain
 * cause.
 */
package com.daldatix.utils.common.rest.api

case class ServiceException(message: String, cause: Option[Throwable] = None) extends Exception(message, cause.orNull)

object ServiceException {
  def apply(message: String, cause: Throwable): ServiceException = ServiceException(message, Some(cause))
}
