package com.daldatix.ssh.utils.transfer

object SftpFileTransfer {

  object SftpOptions {

    sealed trait SftpOption

    /**
     * A local file already at a download's target is overwritten; without it the download fails.
     */
    case class ReplaceExisting() extends SftpOption

  }

}
