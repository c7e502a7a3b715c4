/*
 * Stores cluster membership as rows in a SQL table reached through a Hikari connection pool, each
 * row expiring at its ttl timestamp. Each operation runs in a Future, borrows a connection through
 * withConnection, binds parameters in the order the subclass SQL expects, and commits. Subclasses
 * supply the driver name, the insert and heartbeat statements and table creation. A node registers
 * once, then heartbeats to push its expiry forward; listActiveSeeds returns only rows not yet
 * expired.
 */
package com.torrotro.xlplatform.hotstandby.membership

import java.sql.{Connection, SQLException}

import akka.actor.Address
import akka.cluster.Cluster
import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Data, Failure, Result, Seed, Success}
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import grizzled.slf4j.Logging

import javax.sql.DataSource
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

abstract class ClusterMembershipSQLManagement(dsConfig: DataSourceConfig, ttl: FiniteDuration, failFast: Boolean = true)
  extends ClusterMembershipManagement with Logging {

  /**
   * Built during base-class construction, so driverName must not depend on subclass fields.
   */
  val datasource: DataSource = initializeDataSource()

  def driverName: String

  private[this] def initializeDataSource(): DataSource = {
    // the password is masked so it does not end up in the log
    logger.info("Starting DataSource for cluster management: " + dsConfig.copy(password = "*****") + " (driverName = " + driverName + ")")
    val cfg = new HikariConfig()

    cfg.setInitializationFailFast(failFast)
    // A driver named in the config wins over the dialect's default.
    cfg.setDriverClassName(dsConfig.driver.getOrElse(driverName))
    cfg.setJdbcUrl(dsConfig.url)
    cfg.setUsername(dsConfig.username)
    cfg.setPassword(dsConfig.password)

    new HikariDataSource(cfg)
  }

  override def registerSelf(self: Address)(implicit executionContext: ExecutionContext): Future[Result] = {
    Future {
      withConnection { con =>
        val ps = con.prepareStatement(registerSelfSql)
        ps.setString(1, self.protocol)
        ps.setString(2, self.system)
        // An address without host or port throws NoSuchElementException here; it is not an
        // SQLException, so withConnection lets it fail the Future.
        ps.setString(3, self.host.get)
        ps.setInt(4, self.port.get)
        // Whole seconds only: toSeconds truncates, so 1500 milliseconds binds as 1.
        ps.setLong(5, ttl.toSeconds)
        ps.executeUpdate()
        con.commit()
        Success
      }
    }
  }

  def registerSelfSql: String

  override def heartbeat(self: Address)(implicit executionContext: ExecutionContext): Future[Result] = {
    Future {
      withConnection { con =>
        val ps = con.prepareStatement(heartbeatSql)
        ps.setLong(1, ttl.toSeconds)
        ps.setString(2, self.host.get)
        ps.setInt(3, self.port.get)
        ps.executeUpdate()
        con.commit()
        Success
      }
    }
  }

  def heartbeatSql: String

  override def listActiveSeeds(cluster: Cluster)(implicit executionContext: ExecutionContext): Future[Result] = {
    Future {
      withConnection { con =>
        val call: java.sql.PreparedStatement = con.prepareStatement(listActiveSeedsSql)
        call.setString(1, cluster.selfAddress.protocol)
        call.setString(2, cluster.selfAddress.system)
        // Rows arrive soonest-expiring first; prepending reverses them, so the result lists the
        // latest-expiring seed first.
        val set = call.executeQuery()
        Data({
          var l = List.empty[Seed]
          while (set.next()) {
            val seed = new Seed(
              Address(cluster.selfAddress.protocol, cluster.selfAddress.system, set.getString("host"), set.getInt("port")),
              set.getTimestamp("ttl").toInstant
            )
            logger.info(s"Found Seed $seed")
            l = seed :: l
          }
          l
        })
      }
    }
  }

  def listActiveSeedsSql: String = {
    """
      |SELECT host, port, ttl
      |FROM cluster_members
      |WHERE protocol = ? AND system = ? AND ttl > CURRENT_TIMESTAMP ORDER BY ttl""".stripMargin
  }

  override def deregisterSeed(seed: Address)(implicit executionContext: ExecutionContext): Future[Result] = {
    Future {
      withConnection { con =>
        // Deletes by host and port regardless of protocol or system.
        val call: java.sql.PreparedStatement = con.prepareStatement(s"DELETE FROM cluster_members WHERE host = ? AND port = ?")
        call.setString(1, seed.host.get)
        call.setInt(2, seed.port.get)
        call.execute()
        con.commit()
        Success
      }
    }
  }

  /**
   * The bound A >: Result lets the block's Result and the Failure built here share one type.
   * Autocommit is off, so each block must commit itself; on SQLException the work is rolled back
   * and a Failure returned, while other exceptions propagate. The connection is closed in every
   * case.
   */
  def withConnection[A >: Result](b: Connection => A): A = {
    val c: Connection = datasource.getConnection()
    c.setAutoCommit(false)
    try {
      b(c)
    } catch {
      case e: SQLException =>
        c.rollback()
        logger.error("Error", e)
        Failure(e.getMessage)
    } finally {
      c.close()
    }
  }
}
