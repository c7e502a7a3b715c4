/*
 * Checks ArtifactsConfig against inline HOCON: type is required and root is optional.
 */
package com.torrotro.deployit.core.config

import com.typesafe.config.{ConfigException, ConfigFactory}
import org.junit.Assert._
import org.junit.Test

class ArtifactsConfigTest {

  @Test
  def readsTypeAndOptionalRoot(): Unit = {
    val config = new ArtifactsConfig(ConfigFactory.parseString("type = file, root = /var/artifacts"))
    assertEquals("file", config.repoType)
    assertEquals("/var/artifacts", config.fileRoot)
    // Without root, fileRoot is null rather than an exception.
    assertNull(new ArtifactsConfig(ConfigFactory.parseString("type = db")).fileRoot)
  }

  /**
   * A config lacking type fails in the constructor with ConfigException.Missing.
   */
  @Test(expected = classOf[ConfigException.Missing])
  def typeIsRequired(): Unit = new ArtifactsConfig(ConfigFactory.parseString("root = /var/artifacts"))
}
