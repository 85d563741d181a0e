/*
 * Holds copy-command settings: default destination folder and its lookup key.
 */
package com.daldatix.collector.commands.connectors.copy

/**
  * Copy command configuration
  **/
case class CopyConfiguration()

object CopyConfiguration {
  val DESTINATION_FOLDER = "./"

  val DEST_FOLDER_KEY = "destFolder"
}
