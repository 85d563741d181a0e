package com.daldatix.utils.common.filesystem

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}

import scala.collection.JavaConverters._

object FileUtils {

  /**
   * Parses each regular file under the path (the path itself when it is a file) that the filter
   * accepts, with the file's UTF-8 text. A path that does not exist gives nothing.
   */
  def walkFileTreeAndParse[T](path: String, parse: (Path, String) ⇒ T, filter: Path ⇒ Boolean): Set[T] = {
    val root = Paths.get(path)
    if (path.isEmpty || !Files.exists(root)) Set.empty
    else {
      val stream = Files.walk(root)
      try {
        stream.iterator().asScala
          .filter(file ⇒ Files.isRegularFile(file) && filter(file))
          .map(file ⇒ parse(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)))
          .toSet
      } finally stream.close()
    }
  }

  def walkFileTreeAndParse[T](path: String)(parse: (Path, String) ⇒ T)(filter: Path ⇒ Boolean)(implicit d: DummyImplicit): Set[T] =
    walkFileTreeAndParse(path, parse, filter)

  /**
   * Windows separators become '/', e.g. "a\\b" gives "a/b".
   */
  def toUnixPath(path: String): String = path.replace('\\', '/')
}
