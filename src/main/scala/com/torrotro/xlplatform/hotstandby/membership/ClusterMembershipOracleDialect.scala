/*
 * Oracle flavour of the SQL membership store. It names the Oracle JDBC driver, creates
 * cluster_members, and supplies the insert and heartbeat SQL. Table creation is attempted outright
 * and errors become Failure values rather than a failed Future, so callers inspect the Result.
 */
package com.torrotro.xlplatform.hotstandby.membership

import java.sql.SQLException

import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Failure, Result, Success}

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

class ClusterMembershipOracleDialect(clusterMembershipDataSource: DataSourceConfig, ttl: FiniteDuration, failFast: Boolean = true)
  extends ClusterMembershipSQLManagement(clusterMembershipDataSource, ttl, failFast) {

  override def driverName: String = "oracle.jdbc.OracleDriver"

  override def createManagementInfra()(implicit executionContext: ExecutionContext): Future[Result] =
    Future {
      withConnection { con =>
        try {
          val stm = con.prepareStatement(
            """
              |CREATE TABLE cluster_members(
              |  protocol VARCHAR2(255) NOT NULL,
              |  system VARCHAR2(255) NOT NULL,
              |  host VARCHAR2(255) NOT NULL,
              |  port INT NOT NULL,
              |  ttl TIMESTAMP(8) WITH TIME ZONE NOT NULL,
              |  PRIMARY KEY (protocol, system, host, port))""".stripMargin)
          stm.execute()
          con.commit()
          Success
        } catch {
          case ex: SQLException =>
            // 955 is Oracle's ORA-00955, name already used by an existing object, so a repeat
            // startup counts the existing table as success.
            if (ex.getErrorCode == 955) {
              // Table already exists
              Success
            } else {
              Failure(s"${ex.getErrorCode} is the SQL error code: ${ex.getMessage}")
            }
          // Non-SQL exceptions also yield a Failure carrying the message, so the Future still
          // completes successfully.
          case ex: Exception => Failure(ex.getMessage)
        }
      }
    }

  /**
   * The seconds bind variable multiplies a one-second interval, e.g. 30 gives CURRENT_TIMESTAMP
   * plus 30 seconds.
   */
  override def registerSelfSql: String =
    """
      |INSERT INTO cluster_members(protocol, system, host, port, ttl)
      |VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP + ? * INTERVAL '1' second )""".stripMargin

  /**
   * Parameters in order are seconds, host, port, matching the MySQL heartbeat.
   */
  override def heartbeatSql: String = "UPDATE cluster_members SET ttl = (CURRENT_TIMESTAMP + ? * INTERVAL '1' second) WHERE host = ? and port = ?"

}
