/*
 * Declares the two DAO exceptions, reachable by mixing in the trait or importing from the
 * companion object.
 */
package com.daldatix.utils.common.dao

trait DaoExceptions {
  /**
   * The cause defaults to null, which Exception takes as having no cause.
   */
  class EntityAlreadyExistsException(msg: String, cause: Throwable = null) extends Exception(msg, cause)
  class EntityNotFoundException(msg: String, cause: Throwable = null) extends Exception(msg, cause)
}

object DaoExceptions extends DaoExceptions
