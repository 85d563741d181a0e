package com.daldatix.utils.common.filesystem

trait FileSystemListener {
  /**
   * Called once for each batch of changes seen under the watched directories.
   */
  @throws[Throwable]
  def onEvent(): Unit

  /**
   * Called when the watch ends.
   */
  def onExit(): Unit
}
