// Stand-in for an SSH network device, for tests and manual runs; it is no part of the product.
package com.daldatix.stubs.devices

import java.util.Collections

import org.apache.sshd.common.NamedFactory
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.scp.ScpCommandFactory
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.server.subsystem.sftp.SftpSubsystemFactory
import org.apache.sshd.server.{Command, SshServer}

/**
 * An SSH server on 127.0.0.1 (free port) for tests: a /bin/sh shell on a terminal made by script(1),
 * which echoes input and ends lines with "\r\n" as devices do; SCP and SFTP on the local file
 * system. One user/password is accepted, and the keys of an authorized_keys file if one is given.
 */
object TestSshServer {
  val User = "tester"
  val Password = "secret"

  def start(port: Int = 0, authorizedKeys: Option[String] = None): SshServer = {
    val server = SshServer.setUpDefaultServer()
    server.setHost("127.0.0.1")
    server.setPort(port)
    authorizedKeys.foreach(file => server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new java.io.File(file))))
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider())
    server.getKeyPairProvider.loadKeys() // makes the host key now rather than during the first key exchange
    server.setPasswordAuthenticator(new PasswordAuthenticator {
      override def authenticate(user: String, password: String, session: ServerSession): Boolean =
        user == User && password == Password
    })
    server.setShellFactory(new ProcessShellFactory("script", "-qfc", "PS1='dev> ' /bin/sh -i", "/dev/null"))
    server.setCommandFactory(new ScpCommandFactory())
    server.setSubsystemFactories(Collections.singletonList[NamedFactory[Command]](new SftpSubsystemFactory()))
    server.start()
    server
  }

  /**
   * A local SSH device for manual runs: arguments [port [authorized_keys file]]; runs until killed.
   */
  def main(args: Array[String]): Unit = {
    val server = start(args.headOption.fold(0)(_.toInt), args.lift(1))
    println(s"SSH device on 127.0.0.1:${server.getPort} (user $User, password $Password)")
    Thread.currentThread.join()
  }
}
