package com.daldatix.utils.common.concurrency

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Many readers or one writer at a time. The writer may also read while it holds the lock.
 */
trait ReadersWriterLockHelper {
  private val lock = new ReentrantReadWriteLock()

  protected def read[A](body: ⇒ A): A = {
    lock.readLock().lock()
    try body finally lock.readLock().unlock()
  }

  protected def write[A](body: ⇒ A): A = {
    lock.writeLock().lock()
    try body finally lock.writeLock().unlock()
  }
}
