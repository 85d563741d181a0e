package com.daldatix.utils.common.filesystem

import java.nio.charset.StandardCharsets
import java.nio.file.{FileSystem, FileSystems, Files, StandardOpenOption}

/**
 * Writes UTF-8 text to a file in the calling thread, creating the file and its directories.
 */
class BlockingFileWriter(fs: FileSystem) {

  def write(path: String, content: String, append: Boolean = false): Unit = {
    val file = fs.getPath(path)
    Option(file.toAbsolutePath.getParent).foreach(Files.createDirectories(_))
    val mode = if (append) StandardOpenOption.APPEND else StandardOpenOption.TRUNCATE_EXISTING
    Files.write(file, content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode)
  }
}

object BlockingFileWriter extends BlockingFileWriter(FileSystems.getDefault)
