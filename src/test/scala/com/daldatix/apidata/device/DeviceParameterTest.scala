/*
 * Checks that getParameter returns the stored value only when its type matches the default's; an
 * Int read with a Double default, or a missing name, yields the default.
 */
package com.daldatix.apidata.device

import com.daldatix.apidata.device.DeviceParameter.DeviceParametersHelper
import org.junit.Assert._
import org.junit.Test

class DeviceParameterTest {

  @Test
  def parameterOfAnotherTypeOrAbsentGivesTheDefault(): Unit = {
    val parameters: Map[String, DeviceParameter[_]] = Map("port" -> IntDeviceParameter("port", 2222, ParameterGroup.SSH_CONNECTION))
    assertEquals(2222, parameters.getParameter("port", 22))
    assertEquals(0.5, parameters.getParameter("port", 0.5), 0.0)
    assertEquals(22, parameters.getParameter("missing", 22))
  }
}
