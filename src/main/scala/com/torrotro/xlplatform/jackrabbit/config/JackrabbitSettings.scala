/*
 * Builds a Jackrabbit RepositoryConfig from a Typesafe Config subtree. It tries the configured
 * location first, then a bundled preset XML, opening each as a file on disk or a classpath
 * resource. The chosen stream is parsed with the config's properties plus rep.home as variables,
 * then closed. Finally the default workspace's bundle cache size is overwritten from settings.
 */
package com.torrotro.xlplatform.jackrabbit.config

import java.io.{File, FileInputStream, InputStream}
import java.util.Properties

import com.typesafe.config.Config
import com.torrotro.xlplatform.repository.XlRepositoryConfig
import com.torrotro.xlplatform.utils.ClassLoaderUtils
import grizzled.slf4j.Logging
import org.apache.jackrabbit.core.config.RepositoryConfig
import org.xml.sax.InputSource

import scala.collection.JavaConversions._

class JackrabbitSettings(repositoryConfig: Config) extends Logging {

  lazy val configurationHelper = new ConfigurationHelper(repositoryConfig)

  def getRepositoryConfig = {
    (loadConfigurationFile(configurationHelper.configurationLocation) orElse loadDefaultConfigurationFile map createJackrabbitConfig) match {
      case Some(config) =>
        setDefaultProperties(config)
        config

      case None =>
        throw new IllegalStateException(String.format("Unable to load jackrabbit configuration from the xl.repository.configurationLocation=%s or predefined configuration the xl.repository.configuration=%s.", configurationHelper.configurationLocation, configurationHelper.configuration))
    }
  }

  /**
   * Writes bundleCacheSize into the persistence manager parameters of the workspace named
   * "default", replacing any value from the XML; a setting of 64 becomes the string "64".
   */
  def setDefaultProperties(config: RepositoryConfig) = {
    val bundleCacheSize = configurationHelper.jackrabbit.bundleCacheSize.toString
    logger.debug(s"Setting default workspace bundleCacheSize to: $bundleCacheSize MB")
    config.getWorkspaceConfig("default").getPersistenceManagerConfig.getParameters.setProperty("bundleCacheSize", bundleCacheSize)
  }

  private def loadDefaultConfigurationFile = {
    // Runs only on the fallback path, so an explicit configuration file skips these cluster
    // checks.
    validateAndThrowErrors()
    loadConfigurationFile(s"configurations/jackrabbit-repository-${configurationHelper.configuration}.xml")
  }

  private def validateAndThrowErrors() = {

    if (configurationHelper.cluster.enabled) {

      if (configurationHelper.cluster.nodeId.isEmpty) {
        throw new IllegalStateException("Configuration property xl.repository.cluster.nodeId must be provided and unique for the node in clustered setup.")
      }

      if (configurationHelper.jackrabbit.artifacts.location.isEmpty) {
        throw new IllegalStateException("Configuration property xl.repository.jackrabbit.artifacts.location should point to the shared filesystem in clustered setup.")
      }
    }
  }

  /**
   * Any parse failure is rethrown as IllegalStateException with its cause; the finally block
   * closes the stream whether parsing succeeded or not.
   */
  private def createJackrabbitConfig(cfg: InputStream) =
    try {
      RepositoryConfig.create(new InputSource(cfg), repositoryVariables)
    } catch {
      case e: Exception => throw new IllegalStateException("Unable to create jackrabbit configuration", e)
    } finally {
      cfg.close()
    }

  private def repositoryVariables = {
    val variables: Properties = configurationHelper.ExtendedConfig(repositoryConfig).toProperties
    // Set after conversion, so it replaces any rep.home key coming from the config.
    variables.setProperty("rep.home", configurationHelper.repositoryHome)
    variables
  }

  // Resolves a configuration path as an existing file first, then as a classpath resource
  private def loadConfigurationFile(configuration: String): Option[InputStream] = {
    val result = configuration match {
      case AFile(file) => Some(new FileInputStream(file))
      case AResource(stream) => Some(stream)
      case _ => None
    }

    if (result.isDefined) {
      logger.info(s"Loading JCR configuration from: $configuration")
    }

    result
  }

  /**
   * Matches only paths that already exist on disk; anything else falls through to AResource.
   */
  object AFile {
    def unapply(path: String): Option[File] = {
      val f: File = new File(path)
      if (f.exists()) {
        return Some(f)
      }
      None
    }
  }

  object AResource {
    /**
     * Option turns the null that getResourceAsStream returns for an absent resource into None.
     */
    def unapply(resource: String): Option[InputStream] = {
      Option(ClassLoaderUtils.classLoader().getResourceAsStream(resource))
    }
  }

}

object JackrabbitSettings {

  def parse(xlConfig: XlRepositoryConfig): RepositoryConfig = parse(xlConfig.repositoryConfig)

  def parse(config: Config): RepositoryConfig = {
    (new JackrabbitSettings(config)).getRepositoryConfig
  }
}
