/*
 * Turns a Typesafe Config section into typed hot-standby cluster settings: the mode string is
 * matched against a fixed set of modes, and node, membership timing and JDBC settings are read as
 * typed values. Members are lazy, so a missing or malformed required key only throws when that
 * member is first accessed.
 */
package com.torrotro.xlplatform.hotstandby

import com.typesafe.config.{Config => TypesafeConfig}

import scala.concurrent.duration._

sealed trait ClusterMode {
  def configOption: String
}

object ClusterMode {

  final val STANDALONE = "default"
  final val HOT_STANDBY = "hot-standby"
  final val FULL = "full"

  case object Standalone extends ClusterMode { val configOption = "default" }
  case object HotStandby extends ClusterMode { val configOption = "hot-standby" }
  case object Full       extends ClusterMode { val configOption = "full" }

  private val values = List(Standalone, HotStandby, Full)

  /**
   * Matching is exact and case-sensitive, so "Full" throws a NoSuchElementException listing
   * "default, hot-standby, full".
   */
  def valueOf(value: String): ClusterMode =
    values.find(_.configOption == value).getOrElse(
      throw new NoSuchElementException(
        s"Value [$value] is not a valid xl.cluster.mode option. Possible values: ${values.map(_.configOption).mkString(", ")}."
      )
    )
}

case class DataSourceConfig(driver: Option[String], url: String, username: String, password: String) {
  // The password is left out of the string form
  override def toString = s"DataSourceConfig(${driver}, ${url}, ${username})"
}

case class ClusterConfig(config: TypesafeConfig) {

  import ClusterMode._

  case class Node(hostname:String, clusterPort:Int)

  /**
   * Checks hasPath first, so an absent key yields None instead of the exception a plain getString
   * or getInt would throw.
   */
  implicit class ExtendedConfig(config: TypesafeConfig) {
    def getOptionalString(path: String): Option[String] = {
      if (config.hasPath(path)) Some(config.getString(path)) else None
    }
    def getOptionalInt(path: String): Option[Integer] = {
      if (config.hasPath(path)) Some(config.getInt(path)) else None
    }
  }

  /**
   * An absent "mode" key falls back to "default", which is Standalone; a present but unknown value
   * throws.
   */
  lazy val mode: ClusterMode = ClusterMode.valueOf(config.getOptionalString("mode").getOrElse(STANDALONE))

  lazy val name: String = config.getString("name")

  def node = NodeConfig

  object NodeConfig {
    lazy val node: Node = {
      val c = config.getConfig("node")
      Node(c.getString("hostname"), c.getInt("clusterPort"))
    }
  }

  object membership {
    private lazy val membership = config.getConfig("membership")

    /**
     * The duration is read in milliseconds and rewrapped, so a configured "2s" becomes 2000
     * milliseconds.
     */
    lazy val heartbeatInterval: FiniteDuration = membership.getDuration("heartbeat", MILLISECONDS).millis
    lazy val ttl: FiniteDuration = membership.getDuration("ttl", MILLISECONDS).millis

    /**
     * Only jdbc.driver may be absent; url, username and password are required once this is first
     * read.
     */
    lazy val datasource: DataSourceConfig =
      DataSourceConfig(
        driver = membership.getOptionalString("jdbc.driver"),
        url = membership.getString("jdbc.url"),
        username = membership.getString("jdbc.username"),
        password = membership.getString("jdbc.password")
      )
  }

}
