/*
 * Holds a step's remote-operation and parser compilers, typed by the same A, with their DSL text
 * before compilation.
 */
package com.daldatix.collector.commands.dsl

import com.daldatix.collector.commands.dsl.parsing.CollectorParserDslCompiler
import com.daldatix.collector.commands.dsl.remote.RemoteOperationDslCompiler

private case class RawCollectorStep[A](remoteCompiler: RemoteOperationDslCompiler[A], remoteDsl: String, parserCompiler: CollectorParserDslCompiler[A], parserDsl: String)
