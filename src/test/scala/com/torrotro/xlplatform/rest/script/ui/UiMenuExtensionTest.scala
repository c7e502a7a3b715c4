/*
 * Checks that UiMenuExtension loads the menu file named by xl-deploy.ui-extension.file, and that a
 * missing, unparseable or duplicate-id file makes the lookup fail and terminates the actor system.
 */
package com.torrotro.xlplatform.rest.script.ui

import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test
import spray.json.JsonParser

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.Try

class UiMenuExtensionTest {

  private def actorSystem(settings: String) =
    // The given settings override the loaded application config.
    ActorSystem("ui-menus", ConfigFactory.parseString(settings).withFallback(ConfigFactory.load()))

  @Test
  def actorSystemLoadsMenusOfExtensionNamedInItsSettings(): Unit = {
    // Listing the extension in akka.extensions creates it when the system starts, so hasExtension
    // is true before any lookup.
    val system = actorSystem(
      """akka.extensions = ["com.torrotro.xlplatform.rest.script.ui.UiMenuExtension"]
        |xl-deploy.ui-extension.file = "test-ui-menus.json"""".stripMargin)
    try {
      assertTrue(system.hasExtension(UiMenuExtension))
      assertEquals(List(Menu("deploy", "Deploy", Some("deploy.html"), 10,
        List(MenuItem("Run", "run.html", 1), MenuSeparator(2), Menu("more", "More", None, 3, Nil)))), UiMenuExtension(system).menus)
    } finally system.terminate()
  }

  @Test
  def shippedSettingNamesShippedMenuFile(): Unit = {
    // Empty settings keep the shipped xl-deploy.ui-extension.file, whose menu list is expected to
    // be empty.
    val system = actorSystem("")
    try assertEquals(Nil, UiMenuExtension(system).menus) finally system.terminate()
  }

  @Test
  def missingOrBrokenFileShutsActorSystemDownAndFailsExtension(): Unit = {
    for ((file, error) <- Seq("no-such-menus.json" -> classOf[NotFoundException],
                              "test-ui-menus-broken.json" -> classOf[JsonParser.ParsingException],
                              "test-ui-menus-duplicate.json" -> classOf[DuplicationException])) {
      val system = actorSystem(s"""xl-deploy.ui-extension.file = "$file"""")
      // The first lookup must throw the exception that matches the file: NotFoundException,
      // ParsingException or DuplicationException.
      val failure = Try(UiMenuExtension(system)).failed.get
      assertEquals(file, error, failure.getClass)
      // Waits up to 10 s for the failure to terminate the system; a second lookup must then fail
      // too, not return menus.
      Await.ready(system.whenTerminated, Duration(10, TimeUnit.SECONDS))
      assertTrue(file, Try(UiMenuExtension(system)).isFailure)
    }
  }
}
