package com.daldatix.ssh.utils

import java.util.regex.Pattern

import net.jcazevedo.moultingyaml._

/**
 * The terminal height (lines) asked for on devices whose SSH server version (for example
 * "SSH-2.0-Cisco-1.25") contains a match of the serverVersion regular expression. A height that
 * fits long output keeps devices from paging it.
 */
case class SshPtyConfiguration(serverVersion: String, lines: Int) {
  def appliesTo(version: String): Boolean = Pattern.compile(serverVersion).matcher(version).find()
}

object SshPtyConfigurationYamlProtocol extends DefaultYamlProtocol {
  implicit val sshPtyConfigurationFormat: YamlFormat[SshPtyConfiguration] = yamlFormat2(SshPtyConfiguration)
}
