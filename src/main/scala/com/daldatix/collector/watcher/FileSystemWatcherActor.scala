package com.daldatix.collector.watcher

import com.daldatix.utils.common.filesystem.FileSystemWatcher
import com.daldatix.utils.common.instrument.InstrumentedActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

/**
 * Keeps the watcher on the base and override directories for as long as this actor lives; the
 * watcher's listener is told of every change.
 */
class FileSystemWatcherActor(watcher: FileSystemWatcher, val metricMeasurer: MetricMeasurer,
                             baseDirectory: String, overrideDirectory: String) extends InstrumentedActor {

  override def preStart(): Unit = {
    super.preStart()
    log.info(s"Watching $baseDirectory and $overrideDirectory for changes")
    watcher.watch(baseDirectory, overrideDirectory)
  }

  override def postStop(): Unit = {
    watcher.stop()
    super.postStop()
  }

  override def receive: Receive = {
    case msg => log.warning(s"File system watcher got unexpected message: $msg")
  }
}
