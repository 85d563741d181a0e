/*
 * An unchecked exception that carries only a message, used for REST client errors.
 */
package com.daldatix.utils.common.rest.client

class DaldatixRestException(message: String) extends RuntimeException(message)
