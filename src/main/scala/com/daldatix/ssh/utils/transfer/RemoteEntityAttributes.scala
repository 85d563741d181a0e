/*
 * Converts SFTP attribute records into an immutable value holding the size, Joda timestamps and a
 * two-way file-or-directory kind that the isFile and isDirectory checks compare against.
 */
package com.daldatix.ssh.utils.transfer

import com.daldatix.ssh.utils.Flags
import org.apache.sshd.client.subsystem.sftp.SftpClient
import org.joda.time.DateTime

case class RemoteEntityAttributes(size: Long, created: DateTime, modified: DateTime, entityType: FileSystemEntityType.EntityTypes.EntityType) {
  def isFile: Boolean = entityType.equals(FileSystemEntityType.EntityTypes.File)
  def isDirectory: Boolean = entityType.equals(FileSystemEntityType.EntityTypes.Directory)
}

object RemoteEntityAttributes {

  def apply(attributes: SftpClient.Attributes): RemoteEntityAttributes = {
    // Any entry the server does not flag as a regular file is classed as Directory, so isDirectory
    // is true for every non-file entry.
    val entityType =
      if (attributes.isRegularFile) FileSystemEntityType.EntityTypes.File
      else FileSystemEntityType.EntityTypes.Directory
    RemoteEntityAttributes(
      attributes.getSize,
      // SFTP version 3 servers (OpenSSH) send no creation time; the modification time stands in.
      new DateTime(Option(attributes.getCreateTime).getOrElse(attributes.getModifyTime).toMillis),
      new DateTime(attributes.getModifyTime.toMillis),
      entityType
    )
  }
}

object FileSystemEntityType {

  import Flags.FlagValue

  object EntityTypes extends Flags {
    type EntityType = Flag
    val File: EntityType = new FlagValue(1)
    val Directory: EntityType = new FlagValue(2)
  }

}
