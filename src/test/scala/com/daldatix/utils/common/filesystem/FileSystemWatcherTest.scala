/*
 * Checks that FileSystemWatcher reports changes inside a directory created after watching began,
 * and that stopping it calls onExit.
 */
package com.daldatix.utils.common.filesystem

import java.nio.file.Files
import java.util.concurrent.{Semaphore, TimeUnit}

import org.junit.Assert._
import org.junit.Test

class FileSystemWatcherTest {

  @Test
  def changesInNewSubDirectoriesAreSeen(): Unit = {
    val root = Files.createTempDirectory("watched")
    val events = new Semaphore(0)
    val exited = new Semaphore(0)
    val watcher = new FileSystemWatcher(new FileSystemListener {
      override def onEvent(): Unit = events.release()
      override def onExit(): Unit = exited.release()
    })
    // The second path does not exist; the test expects the root to be watched regardless.
    watcher.watch(root.toString, root.resolve("missing").toString)
    try {
      val sub = Files.createDirectory(root.resolve("sub"))
      assertTrue(events.tryAcquire(10, TimeUnit.SECONDS))
      // The pause and drain throw away further events caused by creating sub, so the next acquire
      // counts only the file write.
      Thread.sleep(200)
      events.drainPermits()

      Files.write(sub.resolve("a.ind"), "x".getBytes)
      assertTrue(events.tryAcquire(10, TimeUnit.SECONDS))
    } finally watcher.stop()
    assertTrue(exited.tryAcquire(10, TimeUnit.SECONDS))
  }
}
