/*
 * Loads the UI menu list from the file named in the settings once per actor system as an Akka
 * extension, exposing it as an immutable field.
 */
package com.torrotro.xlplatform.rest.script.ui

import akka.actor.{ActorSystem, ExtendedActorSystem, ExtensionId, ExtensionIdProvider, Extension => AkkaExtension}
import com.torrotro.xlplatform.rest.script.Settings

import scala.util.{Failure, Success, Try}

object UiMenuExtension extends ExtensionId[UiMenuExtension] with ExtensionIdProvider {
  /**
   * Akka calls this at most once per actor system and caches the instance, so the menu file is
   * read only once.
   */
  override def createExtension(system: ExtendedActorSystem) = new UiMenuExtension(system)
  override def lookup(): ExtensionId[_ <: AkkaExtension] = UiMenuExtension
}

class UiMenuExtension(system: ActorSystem) extends AkkaExtension {
  // The actor system is shut down when the UI menu file cannot be loaded
  val menus: List[Menu] = {
    Try{
      UiMenus(Settings(system).XlDeploy.UiExtension.file)
    } match {
      case Success(menus) => menus
      case Failure(ex) =>
        system.shutdown()
        // Rethrowing makes the extension's construction fail for the caller.
        throw ex
    }
  }
}
