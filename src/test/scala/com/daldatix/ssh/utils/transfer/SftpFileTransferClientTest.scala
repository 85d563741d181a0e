package com.daldatix.ssh.utils.transfer

import java.nio.file.{FileAlreadyExistsException, Files, Path}
import java.util.concurrent.TimeUnit

import com.daldatix.ssh.TestSshServer
import com.daldatix.ssh.utils.transfer.FileSystemEntityType.EntityTypes
import com.daldatix.ssh.utils.transfer.SftpFileTransfer.SftpOptions
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.session.ClientSession
import org.junit.Assert._
import org.junit.{After, Test}

class SftpFileTransferClientTest {

  private val server = TestSshServer.start()
  private val client = SshClient.setUpDefaultClient()
  client.start()
  private val session: ClientSession = client.connect(TestSshServer.User, "127.0.0.1", server.getPort).verify(5, TimeUnit.SECONDS).getSession
  session.addPasswordIdentity(TestSshServer.Password)
  session.auth().verify(5, TimeUnit.SECONDS)

  // remote tree: logs/a.log, logs/b.txt, logs/sub/c.log
  private val remote = Files.createTempDirectory("sftp-remote")
  private val logs = Files.createDirectories(remote.resolve("logs/sub")).getParent
  Seq("a.log", "b.txt", "sub/c.log").foreach(name => Files.write(logs.resolve(name), name.getBytes))
  private val local = Files.createTempDirectory("sftp-local")

  @After
  def stop(): Unit = {
    client.stop()
    server.stop(true)
  }

  @Test
  def downloadsADirectoryTreeUnderItsNameAndOnlyReplacesFilesWhenAsked(): Unit = {
    val sftp = new SftpFileTransferClient(session)
    val copied = sftp.download(logs.toString, local, recursive = true, SftpOptions.ReplaceExisting())

    assertEquals(Map(
      logs.resolve("a.log") -> local.resolve("logs/a.log"),
      logs.resolve("b.txt") -> local.resolve("logs/b.txt"),
      logs.resolve("sub/c.log") -> local.resolve("logs/sub/c.log")), copied)
    assertEquals("sub/c.log", new String(Files.readAllBytes(local.resolve("logs/sub/c.log"))))
    try {
      sftp.download(logs.resolve("a.log").toString, local.resolve("logs"), recursive = false)
      fail("existing file replaced")
    } catch {
      case _: FileAlreadyExistsException =>
    }
  }

  @Test
  def aPatternSelectsEntriesBelowItsBaseDirectory(): Unit = {
    val sftp = new SftpFileTransferClient(session)
    val pattern = logs.resolve("*.log").toString

    assertEquals(Seq(relative("a.log")), sftp.list(pattern, recursive = false, EntityTypes.File))
    assertEquals(Set(relative("a.log"), relative("b.txt"), relative("sub/c.log")),
      sftp.list(logs.toString, recursive = true, EntityTypes.File).toSet)
    assertEquals(Map(logs.resolve("a.log") -> local.resolve("a.log")),
      sftp.download(pattern, local, recursive = false))
    assertEquals(logs, SftpFileTransferClient.baseDirectory(pattern))
  }

  private def relative(path: String): Path = logs.relativize(logs.resolve(path))
}
