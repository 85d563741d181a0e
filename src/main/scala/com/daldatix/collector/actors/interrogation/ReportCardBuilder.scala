/*
 * Flattens an interrogation's per-command outcomes into one InterrogationReportCard. Each success
 * keeps its command name and tags, each failure its command name and message chain, and successes
 * are listed before failures.
 */
package com.daldatix.collector.actors.interrogation

import com.daldatix.apidata.collector.InterrogationReportCard
import com.daldatix.apidata.collector.InterrogationReportCard.{InterrogationReportCardFailure, InterrogationReportCardSuccess}
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.CommandFailure
import com.daldatix.collector.actors.Interrogator.InterrogationCommandSuccess

/**
 * Builds the report card of an interrogation from the outcome of each of its commands.
 */
object ReportCardBuilder {
	def build(device: DeviceInfo, anyConnectionEstablished: Boolean,
	          successes: Seq[InterrogationCommandSuccess], failures: Seq[CommandFailure]): InterrogationReportCard =
		// For a cause GenericFailure("timeout", Some(new Exception("refused"))), the failure text
		// reads "timeout --- refused".
		InterrogationReportCard(device, anyConnectionEstablished,
			successes.map(s => InterrogationReportCardSuccess(s.commandName, s.tags)) ++
				failures.map(f => InterrogationReportCardFailure(f.commandName, f.cause.information)))
}
