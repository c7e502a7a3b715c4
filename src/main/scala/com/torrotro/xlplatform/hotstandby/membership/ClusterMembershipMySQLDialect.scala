/*
 * MySQL flavour of the SQL membership store. It names the MySQL JDBC driver, creates the
 * cluster_members table if needed, and overrides the statements used to register a node and to
 * renew its expiry time.
 */
package com.torrotro.xlplatform.hotstandby.membership

import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Result, Success}

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

class ClusterMembershipMySQLDialect(clusterMembershipDataSource: DataSourceConfig, ttl: FiniteDuration, failFast: Boolean = true)
  extends ClusterMembershipSQLManagement(clusterMembershipDataSource, ttl, failFast) {

  override def driverName: String = "com.mysql.jdbc.Driver"

  override def createManagementInfra()(implicit executionContext: ExecutionContext): Future[Result] =
    Future {
      withConnection { con =>
        // IF NOT EXISTS lets repeated startups succeed; the composite key allows one row per
        // protocol, system, host and port address.
        val stm = con.prepareStatement(
          """
            |CREATE TABLE IF NOT EXISTS cluster_members(
            |  protocol VARCHAR(255) NOT NULL,
            |  system VARCHAR(255) NOT NULL,
            |  host VARCHAR(255) NOT NULL,
            |  port INT NOT NULL,
            |  ttl TIMESTAMP NOT NULL,
            |  PRIMARY KEY (protocol, system, host, port))""".stripMargin)
        stm.execute()
        con.commit()
        Success
      }
    }

  /**
   * The first four placeholders bind the address parts; the fifth is seconds added to the database
   * clock, e.g. 30 sets expiry 30 seconds after the insert.
   */
  override def registerSelfSql: String =
    """
      |INSERT INTO cluster_members(protocol, system, host, port, ttl)
      |VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP + INTERVAL ? SECOND )""".stripMargin

  /**
   * Parameters in order are seconds, host, port; rows are matched on host and port only, so rows
   * differing in protocol or system are renewed together.
   */
  override def heartbeatSql: String = "UPDATE cluster_members SET ttl = (CURRENT_TIMESTAMP + INTERVAL ? SECOND) WHERE host = ? and port = ?"
}
