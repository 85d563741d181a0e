package com.daldatix.ssh.utils.transfer

import java.nio.file.{CopyOption, FileSystems, Files, Path, PathMatcher, Paths, StandardCopyOption}

import com.daldatix.ssh.utils.transfer.FileSystemEntityType.EntityTypes
import com.daldatix.ssh.utils.transfer.SftpFileTransfer.SftpOptions
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.client.subsystem.sftp.SftpClient

import scala.collection.JavaConverters._

/**
 * Lists and downloads remote files over SFTP. A remote source is a file, a directory, or a pattern
 * with wildcards (glob syntax), matched against the path below its base directory: the longest
 * leading part of the pattern without wildcards. Each call opens its own SFTP channel and closes it;
 * building the client opens one to check that the server offers SFTP.
 */
class SftpFileTransferClient(session: ClientSession) {

  import SftpFileTransferClient._

  withSftp(_ => ())

  /**
   * Entries of the given type under the directory or pattern source, as paths relative to the
   * directory (the base directory of a pattern). recursive descends into subdirectories.
   */
  def list(source: String, recursive: Boolean, entityType: EntityTypes.EntityType): Seq[Path] =
    withSftp(entries(_, source, recursive).collect { case (path, attributes) if attributes.entityType == entityType => path })

  /**
   * Downloads source into the target folder: a file to target/name, the files below a directory
   * to target/directory-name/relative-path, the files matching a pattern to target/relative-path.
   *
   * @return each remote file copied, with its local path
   */
  def download(source: String, target: Path, recursive: Boolean, options: SftpOptions.SftpOption*): Map[Path, Path] =
    withSftp { sftp =>
      val sourcePath = Paths.get(source)
      val files =
        if (WildcardPathChecker.hasWildcard(source))
          relativeFiles(sftp, source, recursive).map(f => baseDirectory(source).resolve(f) -> target.resolve(f))
        else if (sftp.stat(source).isRegularFile)
          Seq(sourcePath -> target.resolve(sourcePath.getFileName))
        else
          relativeFiles(sftp, source, recursive).map(f => sourcePath.resolve(f) -> target.resolve(sourcePath.getFileName).resolve(f))

      val copyOptions: Seq[CopyOption] =
        if (options.contains(SftpOptions.ReplaceExisting())) Seq(StandardCopyOption.REPLACE_EXISTING) else Nil
      files.map { case (remote, local) =>
        Files.createDirectories(local.getParent)
        val in = sftp.read(remote.toString)
        try Files.copy(in, local, copyOptions: _*) finally in.close()
        remote -> local
      }.toMap
    }

  private def relativeFiles(sftp: SftpClient, source: String, recursive: Boolean): Seq[Path] =
    entries(sftp, source, recursive).collect { case (path, attributes) if attributes.isFile => path }

  private def entries(sftp: SftpClient, source: String, recursive: Boolean): Seq[(Path, RemoteEntityAttributes)] = {
    val base = baseDirectory(source)
    val (matcher, depth): (PathMatcher, Int) =
      if (WildcardPathChecker.hasWildcard(source)) {
        val pattern = base.relativize(Paths.get(source))
        (FileSystems.getDefault.getPathMatcher("glob:" + pattern), pattern.getNameCount)
      } else (PassAllPathMatcher, 1)

    // A pattern such as "*/x.log" needs its directories listed whether or not the copy is recursive.
    def walk(directory: Path): Seq[(Path, RemoteEntityAttributes)] =
      sftp.readDir(remote(base.resolve(directory))).asScala.toList
        .filter(entry => ParentLinkPathFilter.accept(entry.getFilename))
        .flatMap { entry =>
          val path = directory.resolve(entry.getFilename)
          val attributes = RemoteEntityAttributes(entry.getAttributes)
          val below = if (attributes.isDirectory && (recursive || path.getNameCount < depth)) walk(path) else Nil
          (if (matcher.matches(path)) Seq(path -> attributes) else Nil) ++ below
        }

    walk(Paths.get(""))
  }

  private def withSftp[A](action: SftpClient => A): A = {
    val sftp = session.createSftpClient()
    try action(sftp) finally sftp.close()
  }
}

object SftpFileTransferClient {

  /**
   * The longest leading part of source without wildcards; source itself if it has none.
   */
  def baseDirectory(source: String): Path =
    Iterator.iterate(Paths.get(source))(_.getParent)
      .takeWhile(_ != null)
      .find(path => !WildcardPathChecker.hasWildcard(path.toString))
      .getOrElse(Paths.get(""))

  // SFTP takes "." for the login directory, where a relative path starts.
  private def remote(path: Path): String = if (path.toString.isEmpty) "." else path.toString
}
