/*
 * An Akka extension that gives each actor system one Settings, built from that system's own
 * configuration.
 */
package com.torrotro.xlplatform.rest.script

import akka.actor.{ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider}
import com.typesafe.config.Config

/**
  * The actor system's settings, read from its configuration.
  */
class Settings(config: Config) extends Extension {
  object XlDeploy {
    object UiExtension {
      /**
       * A nested object is initialised on first access, so a missing key throws only then.
       */
      val file: String = config.getString("xl-deploy.ui-extension.file")
    }
  }
}

object Settings extends ExtensionId[Settings] with ExtensionIdProvider {
  override def createExtension(system: ExtendedActorSystem) = new Settings(system.settings.config)

  override def lookup() = Settings
}
