/*
 * Reads settings from a Typesafe Config by type. Each get call picks the implicit Reader for the
 * type it is asked for, and the typed getters are short forms of get with a fixed type.
 * getOptional asks has first, so only a missing key is spared the Config exception.
 */
package com.daldatix.utils.common.boot.config

import com.typesafe.config.{Config, ConfigFactory}

import scala.concurrent.duration.{Duration, FiniteDuration}

/**
 * Reads settings of a Typesafe Config; a missing or mistyped key throws the Config exception.
 */
class TypesafeConfiguration(val config: Config) {
  import TypesafeConfiguration.Reader

  def get[T](key: String)(implicit reader: Reader[T]): T = reader.read(config, key)

  /**
   * A missing key gives None, but a key that exists with a value of the wrong type still throws
   * from get.
   */
  def getOptional[T](key: String)(implicit reader: Reader[T]): Option[T] =
    if (has(key)) Some(get[T](key)) else None

  def has(key: String): Boolean = config.hasPath(key)

  def getString(key: String): String = get[String](key)

  def getInt(key: String): Int = get[Int](key)

  def getLong(key: String): Long = get[Long](key)

  def getBoolean(key: String): Boolean = get[Boolean](key)

  def getDuration(key: String): FiniteDuration = get[FiniteDuration](key)
}

object TypesafeConfiguration {

  trait Reader[T] {
    def read(config: Config, key: String): T
  }

  implicit val stringReader: Reader[String] = (config, key) => config.getString(key)
  implicit val intReader: Reader[Int] = (config, key) => config.getInt(key)
  implicit val longReader: Reader[Long] = (config, key) => config.getLong(key)
  implicit val doubleReader: Reader[Double] = (config, key) => config.getDouble(key)
  implicit val booleanReader: Reader[Boolean] = (config, key) => config.getBoolean(key)
  /**
   * Goes through nanoseconds to turn the Java duration into a Scala one. For example, "30s"
   * becomes 30000000000 ns, which fromNanos gives back as 30 seconds.
   */
  implicit val durationReader: Reader[FiniteDuration] =
    (config, key) => Duration.fromNanos(config.getDuration(key).toNanos)
}

object TypesafeConfigurationFactory {

  /**
   * application.conf (and reference.conf) of the class path, overridden by system properties.
   */
  def load(): TypesafeConfiguration = new TypesafeConfiguration(ConfigFactory.load())
}
