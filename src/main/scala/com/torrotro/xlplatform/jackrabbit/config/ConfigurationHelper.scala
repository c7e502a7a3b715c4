/*
 * Reads settings for a content repository from one Typesafe Config subtree. Cluster, persistence
 * and Jackrabbit sections each get a nested object. Values are mostly lazy, so a missing required
 * key throws only when that value is first read. The implicit ExtendedConfig adds the optional and
 * defaulted lookups those objects rely on.
 */
package com.torrotro.xlplatform.jackrabbit.config

import java.util.Properties

import com.typesafe.config.Config
import org.springframework.util.ResourceUtils

import scala.collection.JavaConverters._

private[config] class ConfigurationHelper(repositoryConfig: Config) {
  final val KEY_CONFIG_LOCATION: String = "configurationLocation"
  final val KEY_CONFIGURATION: String = "configuration"

  lazy val configurationLocation: String = repositoryConfig.getString(KEY_CONFIG_LOCATION)
  lazy val configuration: String = repositoryConfig.getString(KEY_CONFIGURATION)

  /**
   * A configured path goes through ResourceUtils, so a "classpath:" location resolves to a real
   * file. Without it, the system property or a fixed fallback string is used.
   */
  lazy val repositoryHome: String =
    if(repositoryConfig.hasPath("repositoryHome")) {
      ResourceUtils.getFile(repositoryConfig.getString("repositoryHome")).getAbsolutePath
    } else {
      System.getProperty("jcr.repository.path", "no-repo-home-defined")
    }

  /**
   * Returns the single nested object, so each lazy value is read at most once per helper.
   */
  def cluster = ClusterConfiguration
  object ClusterConfiguration {
    private[this] lazy val cluster = repositoryConfig.getConfig("cluster")
    lazy val name: String = cluster.getString("name")
    lazy val node: String = cluster.getString("node")
    lazy val nodeId: String = cluster.getString("nodeId")
    lazy val enabled: Boolean = cluster.getBoolean("enabled")
    lazy val hostname: String = cluster.getString("hostname")
    /**
     * A list such as ["a:1", "b:2"] becomes "a:1,b:2".
     */
    lazy val members: String = cluster.getStringList("members").asScala.toList.mkString(",")
  }

  def persistence = PersistenceConfiguration
  object PersistenceConfiguration {
    private[this] lazy val persistence: Config = repositoryConfig.getConfig("persistence")

    lazy val jdbcUrl: String = persistence.getString("jdbcUrl")
    lazy val user: Option[String] = persistence.getOptionalString("username")
    lazy val password: Option[String] = persistence.getOptionalString("password")
    lazy val maxPoolSize: String = persistence.getString("maxPoolSize", "20")
  }

  def jackrabbit = JackrabbitConfiguration
  object JackrabbitConfiguration {
    private[this] lazy val jackrabbit = repositoryConfig.getConfig("jackrabbit")

    // -1 means a tenth of the maximum heap, in megabytes
    def bundleCacheSize: Int = jackrabbit.getInt("bundleCacheSize") match {
      case x if x == -1 => (Runtime.getRuntime.maxMemory() / 10L / 1024L / 1024L).toInt
      case y => y
    }

    def artifacts = ArtifactsConfiguration
    object ArtifactsConfiguration {
      private[this] lazy val artifacts = jackrabbit.getOptionalConfig("artifacts")

      /**
       * Gives None both when the artifacts section is absent and when it lacks a location.
       */
      lazy val location: Option[String] = artifacts flatMap(_.getOptionalString("location"))
    }
  }

  implicit class ExtendedConfig(config: Config) {
    def getOptionalConfig(configName: String): Option[Config] = {
      if (config.hasPath(configName)) Some(config.getConfig(configName)) else None
    }
    def getOptionalString(path: String): Option[String] = {
      if (config.hasPath(path)) Some(config.getString(path)) else None
    }
    def getString(path: String, default: String): String = {
      if (config.hasPath(path)) config.getString(path) else default
    }
    /**
     * Keys are full dotted leaf paths. Each value is its unwrapped Java object turned to a string,
     * so a list reads like "[x, y]".
     */
    def toProperties: Properties = {
      val props = new Properties()
      (props: java.util.Map[AnyRef, AnyRef]).putAll(config.entrySet.asScala.map(e => e.getKey -> String.valueOf(e.getValue.unwrapped)).toMap.asJava)
      props
    }
  }

}
