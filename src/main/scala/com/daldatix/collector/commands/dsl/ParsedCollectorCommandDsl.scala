/*
 * Holds command DSL split into metadata text and ordered steps naming remote operations and
 * parsers.
 */
package com.daldatix.collector.commands.dsl

private[dsl] case class ParsedCollectorCommandDsl(
    metadataDsl: String,
    stepsDsl: Seq[StepDsl])

private[dsl] case class StepDsl(
    remoteOperationName: String,
    remoteOperationDsl: String,
    parserName: String,
    parserDsl: String)
