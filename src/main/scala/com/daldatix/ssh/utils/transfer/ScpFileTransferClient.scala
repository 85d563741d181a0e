/*
 * Wraps an SSHD SCP client tied to one client session for single-call downloads and uploads. The
 * file opener given at construction goes to the session once, when the SCP client is created, and
 * every later transfer uses it. The companion builds instances with the library's default opener.
 */
package com.daldatix.ssh.utils.transfer

import java.io.{InputStream, OutputStream}
import java.nio.file.{Files, OpenOption, Path, Paths}

import com.typesafe.scalalogging.StrictLogging
import org.apache.sshd.client.scp.ScpClient
import org.apache.sshd.client.scp.ScpClient.Option
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.scp.ScpFileOpener
import org.apache.sshd.common.scp.helpers.DefaultScpFileOpener
import org.apache.sshd.common.session.Session

class ScpFileTransferClient(session: ClientSession, fileOpener: ScpFileOpener) extends StrictLogging {

  private val scpClient: ScpClient = session.createScpClient(fileOpener)

  def download(remote: String, local: Path, options: Option*): Map[Path, Path] = {
    scpClient.download(remote, local, options: _*)
    // The map records where the download is expected to land, keyed by the remote path. For
    // example, remote "/data/in/a.csv" with local "/tmp" gives "/tmp/a.csv". Paths.get parses the
    // remote string using local filesystem rules.
    val remotePath = Paths.get(remote)
    Map(remotePath -> local.resolve(remotePath.getFileName))
  }

  def upload(local: Path, remote: String, options: Option*): Unit =
    scpClient.upload(local, remote, options: _*)

}

object ScpFileTransferClient {

  def plainText(session: ClientSession): ScpFileTransferClient =
    new ScpFileTransferClient(session, new DefaultScpFileOpener)

  /**
    * not supported - always throws UnsupportedOperationException
    */
  def encrypted(session: ClientSession): ScpFileTransferClient =
    throw new UnsupportedOperationException("encrypted version is not supported")

}

class EncryptedScpFileOpener extends DefaultScpFileOpener {
  override def openRead(session: Session, file: Path, options: OpenOption*): InputStream =
    Files.newInputStream(file, options:_*)

  override def openWrite(session: Session, file: Path, options: OpenOption*): OutputStream =
    Files.newOutputStream(file, options:_*)
}
