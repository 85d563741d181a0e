/*
 * Checks ReadersWriterLockHelper with threads and latches: a second reader gets in while a first
 * holds the read lock, a writer waits until that reader leaves, and the thread holding the write
 * lock may also read.
 */
package com.daldatix.utils.common.concurrency

import java.util.concurrent.{CountDownLatch, TimeUnit}

import org.junit.Assert._
import org.junit.Test

class ReadersWriterLockHelperTest {

  /**
   * Gives the test access to the helper's read and write wrappers.
   */
  private class Guarded extends ReadersWriterLockHelper {
    def reading[A](body: => A): A = read(body)
    def writing[A](body: => A): A = write(body)
  }

  /**
   * The latch opens only if body returns, so a blocked or throwing body leaves await to time out.
   */
  private def inThread(body: => Unit): CountDownLatch = {
    val done = new CountDownLatch(1)
    new Thread(new Runnable { def run(): Unit = { body; done.countDown() } }).start()
    done
  }

  @Test
  def readersShareTheLockWhileTheWriterWaitsAndTheWriterMayRead(): Unit = {
    val guarded = new Guarded
    val reading = new CountDownLatch(1)
    val release = new CountDownLatch(1)
    inThread(guarded.reading { reading.countDown(); release.await() })
    reading.await()

    val secondReader = inThread(guarded.reading(()))
    assertTrue(secondReader.await(2, TimeUnit.SECONDS))

    val writer = inThread(guarded.writing(()))
    // The writer must not finish within 300 ms while the first reader still sits in release.await.
    assertFalse(writer.await(300, TimeUnit.MILLISECONDS))
    release.countDown()
    assertTrue(writer.await(2, TimeUnit.SECONDS))
    // Reading inside writing on one thread has to return 3 rather than deadlock.
    assertEquals(3, guarded.writing(guarded.reading(3)))
  }
}
