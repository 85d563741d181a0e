/*
 * Decides for each device whether to start a resource-utilization checker actor and creates it
 * when needed. The build method reads the device's override flag; when monitoring stays on, it
 * builds a threshold map for the CPU and memory resources and spawns the checker under the given
 * actor factory with the configured sliding window and checking frequency. When the flag is true,
 * no actor is created and None is returned.
 */
package com.daldatix.collector.actors.utilization

import akka.actor.{ActorRef, ActorRefFactory}
import com.daldatix.apidata.device.DeviceInfo
import com.daldatix.collector.actors.utilization.ResourceMetricsStore.{ResourceParameterName, Resources}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.typesafe.scalalogging.StrictLogging

object ResourceUtilizationCheckerBuilder {

	private val OVERRIDE_RESOURCE_TEST = "Override_Resource_Test"
	private val RESOURCE_UTILIZATION_WINDOW_KEY = "collector.resource-utilization.sliding-time-window"
	private val RESOURCE_UTILIZATION_FREQUENCY_KEY = "collector.resource-utilization.checking-frequency"

}

class ResourceUtilizationCheckerBuilder(configuration: TypesafeConfiguration)(implicit val measurer: MetricMeasurer)
	extends StrictLogging {

	import ResourceUtilizationCheckerBuilder._
	import com.daldatix.apidata.device.DeviceParameter.DeviceParametersHelper

	def build(device: DeviceInfo, parent: ActorRef,
			  parentContext: ActorRefFactory): Option[ActorRef] = {
		// An absent override parameter defaults to false, so monitoring is on unless the device
		// explicitly sets the flag to true.
		val shouldMonitor = if (device.parameters.getParameter(OVERRIDE_RESOURCE_TEST, false)) {
			false
		} else {
			true
		}
		if (shouldMonitor) {
			// A device parameter overrides the configured default threshold of each resource
			val thresholds: Map[String, Double] = List(Resources.CPU, Resources.MEMORY)
				.map(resource => {
					val threshold = device.parameters.getParameter(ResourceParameterName(resource),
						configuration.get[Double](s"collector.resource-utilization.${resource}-threshold"))
					(resource, threshold)
				}).toMap
			// Akka requires child names to be unique within parentContext, so building twice for
			// the same deviceId there fails.
			val checker = parentContext.actorOf(ResourceUtilizationChecker.props(
				parent, thresholds,
				configuration.getDuration(RESOURCE_UTILIZATION_WINDOW_KEY),
				configuration.getDuration(RESOURCE_UTILIZATION_FREQUENCY_KEY)), ResourceUtilizationChecker.name(device.deviceId))
			Some(checker)
		} else {
			logger.info(s"Override_Resource_Test flag is set to 'false' for device ${device.fullName}, skipping utilization monitoring.")
			None
		}
	}
}
