/*
 * Starts a KnowledgeBaseLoaderActor on two empty temporary directories and checks that a new .ind
 * file in the override directory makes the base ready, and that once the actor stops, a file added
 * to the base directory is no longer picked up.
 */
package com.daldatix.collector.watcher

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import akka.actor.{ActorSystem, PoisonPill}
import com.daldatix.collector.knowledge.{KnowledgeBaseFactory, KnowledgeBaseLoaderActor}
import com.daldatix.utils.common.instrument.measures.EmptyMeasurer
import org.junit.Assert._
import org.junit.Test

class FileSystemWatcherActorTest {

  private def command(name: String) =
    s"""#! META
       |name: $name
       |description: finds the vendor
       |type: interrogation
       |#! REMOTE::SSH
       |echo acme""".stripMargin

  private def write(dir: Path, name: String): Unit =
    Files.write(dir.resolve(s"$name.ind"), command(name).getBytes(StandardCharsets.UTF_8))

  private def eventually(condition: => Boolean): Boolean = {
    // Polls every 100 ms for up to 10 s and returns the last evaluation.
    val deadline = System.currentTimeMillis() + 10000
    while (!condition && System.currentTimeMillis() < deadline) Thread.sleep(100)
    condition
  }

  @Test
  def reloadsTheKnowledgeBaseWhileItLivesWhenAFileChanges(): Unit = {
    val base = Files.createTempDirectory("kb-base")
    val overrides = Files.createTempDirectory("kb-override")
    val knowledgeBase = new KnowledgeBaseFactory().create(base.toString, overrides.toString)
    val system = ActorSystem("watcher-test")
    try {
      val loader = system.actorOf(KnowledgeBaseLoaderActor.props(knowledgeBase, base.toString, overrides.toString, EmptyMeasurer))
      // Gives the actor time to start watching; with no files the base isn't ready.
      Thread.sleep(500)
      assertFalse(knowledgeBase.ready())

      write(overrides, "vendor")
      assertTrue("reloaded after the change", eventually(knowledgeBase.ready()))

      // After PoisonPill and a pause, the new base file must not be loaded, so only vendor stays
      // listed.
      loader ! PoisonPill
      Thread.sleep(500)
      write(base, "other")
      Thread.sleep(1000)
      assertEquals("no reload once the actor stopped", Set("vendor"), knowledgeBase.getCommands().query(_ => true).map(_.meta.name))
    } finally system.terminate()
  }
}
