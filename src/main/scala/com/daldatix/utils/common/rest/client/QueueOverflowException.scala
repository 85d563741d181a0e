/*
 * Exception for queue overflow, with the cause left null when none is given.
 */
package com.daldatix.utils.common.rest.client

class QueueOverflowException(message: String, cause: Throwable = null) extends Exception(message, cause)
