package com.daldatix.collector.knowledge

import akka.actor.Props
import com.daldatix.collector.watcher.FileSystemWatcherActor
import com.daldatix.utils.common.filesystem.{FileSystemListener, FileSystemWatcher}
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

/**
 * Factory for KnowledgeBase load actors
 */
object KnowledgeBaseLoaderActor {

	/**
	 * Create props for an actor utilizing [[com.daldatix.utils.common.filesystem.FileSystemWatcher]]
	 * to detect changes in KnowledgeBase entities files and act appropriately
	 *
	 * @param knowledgeBase     the knowledge base instance to reload upon changes in KB entities files
	 * @param baseDirectory     the base directory where files will be loaded from
	 * @param overrideDirectory the directory where files which override existing files from baseDirectory will be loaded from
	 * @param metricMeasurer    A MetricMeasurer instance
	 * @return one instance of [[akka.actor.Props]] for the [[com.daldatix.collector.watcher.FileSystemWatcherActor]] for KnowledgeBase
	 */
	def props(knowledgeBase: KnowledgeBase,
	          baseDirectory: String, overrideDirectory: String,
	          metricMeasurer: MetricMeasurer): Props = {
		// The watcher is built once, outside the Props creator, so every actor created from these
		// Props shares this watcher and listener.
		val watcher = createWatcher(knowledgeBase)
		Props {
			new FileSystemWatcherActor(watcher, metricMeasurer, baseDirectory, overrideDirectory)
		}
	}

	private def createWatcher(knowledgeBase: KnowledgeBase) = {
		new FileSystemWatcher(new KnowledgeBaseFileSystemListener(knowledgeBase))
	}

	private class KnowledgeBaseFileSystemListener(knowledgeBase: KnowledgeBase) extends FileSystemListener {
		@throws[Throwable]
		override def onEvent() = {
			// Any change in the watched directories reloads all KB entities; errors from the
			// reload propagate to the watcher.
			knowledgeBase.reloadKbEntities()
		}

		/**
		 * Nothing to release when watching stops.
		 */
		override def onExit() = {}
	}

}
