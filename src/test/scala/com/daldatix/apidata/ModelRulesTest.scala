package com.daldatix.apidata

import com.daldatix.apidata.collector.taskmanager.{JobPriority, JobPriorityOrder}
import com.daldatix.apidata.device.{BooleanDeviceParameter, DeviceParameter, IntDeviceParameter, ParameterGroup}
import com.daldatix.apidata.device.DeviceParameter.DeviceParametersHelper
import com.daldatix.apidata.metrics.DoubleMetric
import org.junit.Assert._
import org.junit.Test

class ModelRulesTest {

  @Test
  def priorityOrderGoesFromLowToHigh(): Unit =
    assertEquals(List(JobPriority.Low, JobPriority.Medium, JobPriority.High),
      List(JobPriority.High, JobPriority.Low, JobPriority.Medium).sorted(JobPriorityOrder))

  @Test
  def parameterOfAnotherTypeOrAbsentGivesTheDefault(): Unit = {
    val parameters: Map[String, DeviceParameter[_]] = Map(
      "port" -> IntDeviceParameter("port", 2222, ParameterGroup.SSH_CONNECTION),
      "flag" -> BooleanDeviceParameter("flag", true, ParameterGroup.GENERAL))
    assertEquals(2222, parameters.getParameter("port", 22))
    assertEquals(true, parameters.getParameter("flag", false))
    assertEquals(0.5, parameters.getParameter("port", 0.5), 0.0)
    assertEquals(22, parameters.getParameter("missing", 22))
  }

  @Test
  def withTagsAddsAndOverridesTags(): Unit = {
    val metric = DoubleMetric(Map("im.name" -> "cpu", "a" -> "1"), 1.0, 5L).withTags(Map("a" -> "2", "b" -> "3"))
    assertEquals(Map("im.name" -> "cpu", "a" -> "2", "b" -> "3"), metric.tags)
    assertEquals("cpu", metric.name)
  }
}
