/*
 * Watches directory trees for changes. Each call to watch builds its own WatchService, registers
 * every directory already under the given roots, and starts a daemon thread that loops on that
 * service. The loop registers directories created later, then calls the listener once per batch.
 * stop closes the current service, which ends its loop and leads to onExit.
 */
package com.daldatix.utils.common.filesystem

import java.nio.file._
import java.nio.file.StandardWatchEventKinds._

import com.typesafe.scalalogging.StrictLogging

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

/**
 * Watches directory trees (new sub-directories too) in a thread of its own and tells the listener
 * of each batch of changes. watch may be called again after stop.
 */
class FileSystemWatcher(listener: FileSystemListener) extends StrictLogging {

  /**
   * Set under the object's lock by watch and stop. It is volatile so that any thread reading it
   * sees the latest service.
   */
  @volatile private var service: Option[WatchService] = None

  /**
   * Starts watching the directories that exist.
   */
  def watch(directories: String*): Unit = synchronized {
    val watchService = FileSystems.getDefault.newWatchService()
    // Paths that are not existing directories are dropped without notice.
    directories.map(Paths.get(_)).filter(Files.isDirectory(_)).foreach(register(watchService, _))
    service = Some(watchService)
    val thread = new Thread(new Runnable {
      override def run(): Unit = loop(watchService)
    }, "file-system-watcher")
    thread.setDaemon(true)
    thread.start()
  }

  def stop(): Unit = synchronized {
    service.foreach(_.close())
    service = None
  }

  private def register(watchService: WatchService, root: Path): Unit = {
    // Files.walk keeps directory handles open until its stream is closed, so it is closed in
    // finally.
    val stream = Files.walk(root)
    try stream.iterator().asScala.filter(Files.isDirectory(_)).foreach { dir ⇒
      dir.register(watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)
    } finally stream.close()
  }

  private def loop(watchService: WatchService): Unit = {
    try {
      while (true) {
        val key = watchService.take()
        val dir = key.watchable().asInstanceOf[Path]
        // Only a new directory needs registering. Walking it also registers any subdirectories
        // made inside it before it was registered.
        key.pollEvents().asScala.filter(_.kind() == ENTRY_CREATE).foreach { event ⇒
          val created = dir.resolve(event.context().asInstanceOf[Path])
          if (Files.isDirectory(created)) register(watchService, created)
        }
        // Without reset, the key is never queued again, and changes in that directory are no
        // longer reported.
        key.reset()
        // A failing listener is only logged, so one bad batch does not end the watch.
        try listener.onEvent()
        catch {
          case NonFatal(e) ⇒ logger.error("File system listener failed", e)
        }
      }
    } catch {
      // Closing the service makes take throw, and that ends the loop without an error. The finally
      // block runs onExit however the loop ends.
      case _: ClosedWatchServiceException | _: InterruptedException ⇒
    } finally listener.onExit()
  }
}
