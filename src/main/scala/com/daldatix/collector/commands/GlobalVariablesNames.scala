package com.daldatix.collector.commands

/**
  * Names of the variables the collector itself puts into a device's tags or a step's variables,
  * e.g. `${ip}` or `${credentials.api_key}` in a remote operation.
  */
object GlobalVariablesNames {
  /** The device's IP address, a tag of every interrogated device. */
  val IP_ADDR_TAG = "ip"
  /** The HTTP API key of the device's credentials. */
  val API_KEY_TAG = "api_key"
  val USERNAME_TAG = "username"
  val PASSWORD_TAG = "password"
  /** Prefix of the credential variables: `credentials.username`, `credentials.password`, `credentials.api_key`. */
  val CREDENTIALS_PREFIX = "credentials"

  /** The tags the collector adds on its own, kept out of the report cards sent to the server. */
  val AllTagsNames: Set[String] = Set(IP_ADDR_TAG, API_KEY_TAG)
}
