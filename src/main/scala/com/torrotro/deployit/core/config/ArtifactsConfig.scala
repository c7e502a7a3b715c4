/*
 * Reads the repository type and an optional root path from a config block.
 */
package com.torrotro.deployit.core.config

import com.typesafe.config.Config

/**
 * Artifact Repository configuration. 
 */
class ArtifactsConfig(config: Config) {
  val repoType = config.getString("type")
  /**
   * Null when "root" is absent.
   */
  val fileRoot = if (config.hasPath("root")) config.getString("root") else null
}
