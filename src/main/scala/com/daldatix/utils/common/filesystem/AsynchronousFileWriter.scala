package com.daldatix.utils.common.filesystem

import java.nio.file.FileSystems
import java.nio.file.FileSystem
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

import com.typesafe.scalalogging.StrictLogging

import scala.util.Try

/**
 * extends BlockingFileWriter but executes each write asynchronously
 */
class AsynchronousFileWriter(fs: FileSystem = FileSystems.getDefault) extends BlockingFileWriter(fs) with StrictLogging {
  import scala.concurrent.{ExecutionContext, ExecutionContextExecutor}
  import AsynchronousFileWriter._

  private val queue = new LinkedBlockingQueue[WriteTask]()

  /**
   * A single worker thread runs the writes one at a time, in the order they were queued. It is a
   * daemon thread, so its endless loop does not keep the JVM from exiting.
   */
  private val ec: ExecutionContextExecutor = ExecutionContext.fromExecutor(Executors.newFixedThreadPool(1, new ThreadFactory {
    override def newThread(r: Runnable): Thread = {
      val thread = Executors.defaultThreadFactory.newThread(r)
      thread.setDaemon(true)
      thread
    }
  }))
  ec.execute(contentWriteLoop())

  /**
   * tries to put the content on the async. queue, should be non-blocking
   */
  override def write(path: String, content: String, append: Boolean): Unit = {
    // The queue is unbounded, so put does not wait. Write failures are only logged and never reach
    // the caller.
    queue.put(WriteTask(path, content, append))
  }

  /**
   * executes a task
   */
  private def execute(task: WriteTask): Unit = {
    super.write(task.path, task.content, task.append)
  }

  /**
   * executes when failing to execute a write task
   */
  private def onExecutionFailure(task: WriteTask, failure: Throwable): Unit = {
    // Long content is trimmed for the log. For example, 500 characters become the first 200 plus
    // "...".
    val slicedContent = if (task.content.size > 200) task.content.take(200) + "..." else task.content
    logger.error(s"filed to flush content to path:= '${task.path}', content:= '${slicedContent}'", failure)
  }

  private def contentWriteLoop(): Runnable = {
    new Runnable {
      override def run(): Unit = {
        while (true) {
          // take blocks until a task arrives, and the loop never exits.
          val task = queue.take()
          // Try keeps one failed write from ending the loop and stopping every later write.
          val result = Try {
            execute(task)
          }

          result.failed.foreach {
            onExecutionFailure(task, _)
          }
        }
      }
    }
  }
}

object AsynchronousFileWriter {

  /**
   * write task
   */
  private case class WriteTask(path: String, content: String, append: Boolean)
}
