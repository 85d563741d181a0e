package com.daldatix.apidata.device

import scala.reflect.ClassTag

/**
 * Groups the parameters by what they configure.
 */
object ParameterGroup extends Enumeration {
  type ParameterGroup = Value
  val SSH_CONNECTION, HTTPS_CONNECTION, GENERAL = Value
}

/**
 * A named, typed setting of a device.
 */
sealed trait DeviceParameter[T] {
  def name: String
  def value: T
  def group: ParameterGroup.Value
}

case class IntDeviceParameter(name: String, value: Int, group: ParameterGroup.Value) extends DeviceParameter[Int]

case class DoubleDeviceParameter(name: String, value: Double, group: ParameterGroup.Value) extends DeviceParameter[Double]

case class BooleanDeviceParameter(name: String, value: Boolean, group: ParameterGroup.Value) extends DeviceParameter[Boolean]

object DeviceParameter {

  implicit class DeviceParametersHelper(parameters: Map[String, DeviceParameter[_]]) {
    /**
     * The value of the named parameter, or the default when it is absent or holds another type.
     */
    def getParameter[T: ClassTag](name: String, default: T): T =
      parameters.get(name).map(_.value).collect { case value: T => value }.getOrElse(default)
  }
}
