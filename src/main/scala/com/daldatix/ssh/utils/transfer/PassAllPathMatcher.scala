package com.daldatix.ssh.utils.transfer
import java.nio.file.{Path, PathMatcher}

/**
  * Path matcher. All paths are accepted.
  */
object PassAllPathMatcher extends PathMatcher {
  /**
   * Accepts every path, so filtering with it selects everything.
   */
  override def matches(path: Path): Boolean = true
}
