/*
 * Writes .ind command files into a temporary main directory, loads them through a KnowledgeBase,
 * and checks which commands each type lookup returns for given device tags. Selection follows the
 * requires block, the resource flag and the remote section: an SSH command isn't returned without
 * the SSH protocol tag, while a copy command needs no such tag.
 */
package com.daldatix.collector.knowledge

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import com.daldatix.collector.commands.CollectorCommand
import com.daldatix.collector.commands.connectors.ssh.SshActor.SshProtocol
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.{After, Test}

class KnowledgeBaseTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own directories, which cleanUp
   * deletes.
   */
  private val mainDir = Files.createTempDirectory("kb-main")
  private val overrideDir = Files.createTempDirectory("kb-override")

  @After
  def cleanUp(): Unit = {
    FileUtils.deleteDirectory(mainDir.toFile)
    FileUtils.deleteDirectory(overrideDir.toFile)
  }

  private def write(dir: Path, name: String, text: String): Unit =
    Files.write(dir.resolve(name), text.stripMargin.getBytes(StandardCharsets.UTF_8))

  @Test
  def commandsAreSelectedByTheDeviceTags(): Unit = {
    write(mainDir, "os-name.ind",
      """#! META
        |name: os-name
        |description: reads the OS name
        |type: interrogation
        |#! REMOTE::SSH
        |uname -s
        |#! PARSER::AWK
        |{ setTag("os.name", $1) }""")
    write(mainDir, "load.ind",
      """#! META
        |name: load
        |description: reads the load average
        |type: monitoring
        |monitoring_interval: 1 minute
        |includes_resource_data: true
        |requires:
        |  os.name: Linux
        |#! REMOTE::SSH
        |cat /proc/loadavg
        |#! PARSER::AWK
        |{ t["im.name"] = "load"; writeDoubleMetric(t, $1) }""")
    // The command's name comes from its META name, not from the file name.
    write(mainDir, "sub-dir-mem.ind",
      """#! META
        |name: mem
        |description: reads the free memory
        |type: monitoring
        |#! REMOTE::SSH
        |free -b
        |#! PARSER::AWK
        |/^Mem:/ { t["im.name"] = "free"; writeDoubleMetric(t, $4) }""")
    write(mainDir, "hosts.ind",
      """#! META
        |name: hosts
        |description: copies the hosts file
        |type: backup
        |requires:
        |  os.name: Linux
        |#! REMOTE::COPY
        |content:
        |  - /etc/hosts -M""")
    // This file has no META section, so it doesn't load and the count below is 4, not 5.
    write(mainDir, "broken.ind", "#! REMOTE::SSH\nuptime")

    val kb = new KnowledgeBaseFactory().create(mainDir.toString, overrideDir.toString)
    kb.reloadKbEntities()
    val commands = kb.getCommands()
    def names(found: Set[_ <: CollectorCommand]) = found.map(_.meta.name)
    val ssh = Map(SshProtocol.name -> "true")
    val linux = ssh + ("os.name" -> "Linux")

    assertEquals(4, commands.query(new KbQueryCriteria { def matches(c: CollectorCommand) = true }).size)
    assertEquals(Set(), names(commands.getInterrogation(Map.empty)))
    assertEquals(Set("os-name"), names(commands.getInterrogation(ssh)))
    assertEquals(Set("mem"), names(commands.getMonitoring(ssh)))
    assertEquals(Set("mem", "load"), names(commands.getMonitoring(linux)))
    // Only load sets includes_resource_data, so asking for resource commands leaves out mem.
    assertEquals(Set("load"), names(commands.getMonitoring(linux, resourceCommand = true)))
    // hosts needs os.name Linux, which the SSH tag alone doesn't supply; with os.name and no SSH
    // tag the copy command still matches.
    assertEquals(Set(), names(commands.getBackup(ssh)))
    assertEquals(Set("hosts"), names(commands.getBackup(Map("os.name" -> "Linux"))))
  }
}
