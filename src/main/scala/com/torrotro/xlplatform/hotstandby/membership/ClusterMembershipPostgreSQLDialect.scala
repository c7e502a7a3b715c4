/*
 * PostgreSQL dialect of the SQL membership store: it names the PostgreSQL JDBC driver, creates the
 * cluster_members table and supplies the insert and update statements whose placeholders the base
 * class binds. Expiry is stored as an absolute timestamp computed by the database clock from a
 * seconds count, so all nodes compare against one clock.
 */
package com.torrotro.xlplatform.hotstandby.membership

import java.sql.SQLException

import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Failure, Result, Success}

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

class ClusterMembershipPostgreSQLDialect(
                                          clusterMembershipDataSource: DataSourceConfig,
                                          ttl: FiniteDuration,
                                          failFast: Boolean = true
                                        ) extends ClusterMembershipSQLManagement(clusterMembershipDataSource, ttl, failFast) {
  override def driverName: String = "org.postgresql.Driver"

  /**
   * Unlike the base operations, this catches every exception itself, so callers get a Failure
   * carrying the SQL error code rather than a failed Future. IF NOT EXISTS makes repeated calls
   * harmless; the commit is needed because withConnection turns autocommit off.
   */
  override def createManagementInfra()(implicit executionContext: ExecutionContext): Future[Result] = {
    Future {
      withConnection { con =>
        try {
          con.prepareStatement(
            """
              |CREATE TABLE IF NOT EXISTS cluster_members(
              |  protocol VARCHAR(255) NOT NULL,
              |  system VARCHAR(255) NOT NULL,
              |  host VARCHAR(255) NOT NULL,
              |  port INT NOT NULL,
              |  ttl TIMESTAMP NOT NULL,
              |  PRIMARY KEY (protocol, system, host, port))""".stripMargin
          ).execute()

          con.commit()
          Success
        } catch {
          case sqlEx: SQLException => Failure(sqlEx.getErrorCode + " is the SQL error code: " + sqlEx.getMessage)
          case ex: Exception => Failure(ex.getMessage)
        }
      }
    }
  }

  /**
   * Placeholder order must match registerSelf: protocol, system, host, port, then seconds; with a
   * 30 second ttl the row expires 30 seconds after insert. Inserting an existing key violates the
   * primary key and surfaces as a Failure.
   */
  override def registerSelfSql: String = {
    """
      |INSERT INTO cluster_members(protocol, system, host, port, ttl)
      |VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP + ? * INTERVAL '1 second' )""".stripMargin
  }

  /**
   * Matches on host and port only, so rows with that host and port under any protocol or system
   * all get the new expiry.
   */
  override def heartbeatSql: String = {
    """UPDATE cluster_members SET ttl = (CURRENT_TIMESTAMP + ? * INTERVAL '1 second') WHERE host = ? and port = ?"""
  }
}
