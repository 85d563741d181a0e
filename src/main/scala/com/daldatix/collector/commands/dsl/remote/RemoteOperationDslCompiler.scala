/*
 * Sets the contract for compiling a DSL string into a RemoteOperation, with a runtime TypeTag for
 * the result type A.
 */
package com.daldatix.collector.commands.dsl.remote

import com.daldatix.collector.commands.remote.RemoteOperation

import scala.reflect.runtime.universe.TypeTag
import scala.util.Try

object RemoteOperationDslCompiler {
  val SSH_OPERATION_NAME = "SSH"
}
trait RemoteOperationDslCompiler[A] {
  def compile(dsl: String): Try[RemoteOperation]

  def outputType: TypeTag[A]
}
