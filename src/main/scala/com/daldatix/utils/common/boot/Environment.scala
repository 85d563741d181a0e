package com.daldatix.utils.common.boot

import java.io.File

import com.daldatix.utils.common.boot.config.{TypesafeConfiguration, TypesafeConfigurationFactory}

/**
 * Where the service lives: its home directory (setting "daldatix.home") holds the conf directory.
 */
class Environment(val config: TypesafeConfiguration) {
  val daldatixHome: File = new File(config.getString(Environment.HOME))
  val confDirectory: File = new File(daldatixHome, "conf")
}

object Environment {
  val HOME = "daldatix.home"

  def apply(): Environment = new Environment(TypesafeConfigurationFactory.load())
}
