package com.torrotro.xlplatform.hotstandby.membership

import java.time.Instant

import akka.actor.Address
import akka.cluster.Cluster
import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.Result

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.FiniteDuration

trait ClusterMembershipManagement {

  /**
    * Create cluster membership infrastructure if non existing
    * @return A Future of Result to indicate success or failure of the operation
    */
  def createManagementInfra()(implicit executionContext: ExecutionContext): Future[Result]

  /**
    * Register this node with the membership management infra
    * @param self The address to register with the membership management infra
    * @return A Future of Result to indicate success or failure of the operation
    */
  def registerSelf(self: Address)(implicit executionContext: ExecutionContext): Future[Result]

  /**
    * Remove a seed node from membership management infra
    * @param seed The seed node to remove
    * @return A Future of Result to indicate success or failure of the operation
    */
  def deregisterSeed(seed: Address)(implicit executionContext: ExecutionContext): Future[Result]

  /**
    * Heartbeat to renew registration entry to indicate the seed node is
    * still alive and running.
    * @param self The address to update
    * @return A Future of Result to indicate success or failure of the operation
    */
  def heartbeat(self: Address)(implicit executionContext: ExecutionContext): Future[Result]

  /**
    * List all active seeds that are registered and not expired.
    * @param cluster Current cluster used to transform the seeds into
    *                full Addresses
    * @return A Future of Result containing the seeds or an error if any
    */
  def listActiveSeeds(cluster: Cluster)(implicit executionContext: ExecutionContext): Future[Result]
}

object ClusterMembershipManagement {

  /**
   * Sealed so matches on Result can be checked for exhaustiveness. Seed is not a Result; seeds
   * reach callers wrapped in Data.
   */
  sealed trait Result
  case class Seed(address: Address, ttl: Instant)
  case class Data[+A](data: A) extends Result
  case class Failure[+A](reason: String) extends Result
  case object Success extends Result

  val Oracle: scala.util.matching.Regex = """jdbc:oracle.*""".r
  val MySQL: scala.util.matching.Regex = """jdbc:mysql.*""".r
  val PostgreSQL: scala.util.matching.Regex = """jdbc:postgresql.*""".r

  /**
   * failFast is passed through unchanged to the chosen dialect.
   */
  def selectDialect(dsConfig: DataSourceConfig, ttl: FiniteDuration, failFast: Boolean = true): ClusterMembershipSQLManagement =
    dsConfig.url.toLowerCase match {
      case Oracle() => new ClusterMembershipOracleDialect(dsConfig, ttl, failFast)
      case MySQL() => new ClusterMembershipMySQLDialect(dsConfig, ttl, failFast)
      case PostgreSQL() => new ClusterMembershipPostgreSQLDialect(dsConfig, ttl, failFast)
      // The message shows the url as configured, not the lower-cased copy used for matching.
      case _ => throw new IllegalArgumentException(s"Could not determine the correct dialect for JDBC url: ${dsConfig.url}")
  }
}
