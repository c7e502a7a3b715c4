/*
 * Runs the membership dialects against live PostgreSQL and MariaDB databases named in
 * databases.conf, over one clustered actor system shared by the class, and checks dialect
 * selection by JDBC URL and the parsing of cluster mode names. checkMembership drives this node's
 * seed row through deregistration, an already expired registration, a heartbeat and deregistration
 * again, asking after each step whether listActiveSeeds includes the node.
 */
package com.torrotro.xlplatform.hotstandby

import akka.actor.ActorSystem
import akka.cluster.Cluster
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement._
import com.torrotro.xlplatform.hotstandby.membership._
import com.typesafe.config.{ConfigFactory, Config => TypesafeConfig}
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

object ClusterMembershipDialectTest {
  /** xl.cluster of application.conf, its membership.jdbc pointed at a test database of databases.conf. */
  def clusterConfig(database: String): ClusterConfig = ClusterConfig(
    ConfigFactory.parseResources("databases.conf").getConfig(database).withFallback(ConfigFactory.load().getConfig("xl.cluster")))

  /**
   * Port 0 lets remoting pick a free port, so the test system doesn't clash with a running node.
   */
  def akkaConfig: TypesafeConfig = ConfigFactory.parseString(
    """akka.actor.provider = "akka.cluster.ClusterActorRefProvider"
      |akka.remote.netty.tcp { hostname = "127.0.0.1", port = 0 }""".stripMargin).withFallback(ConfigFactory.load())

  /**
   * Shared by every test of the class and terminated once after all of them.
   */
  lazy val system = ActorSystem("dialect-test", akkaConfig)

  @AfterClass def stop(): Unit = system.terminate()
}

class ClusterMembershipDialectTest {
  import ClusterMembershipDialectTest._

  def await(f: Future[Result]): Result = Await.result(f, 10.seconds)

  def checkMembership(database: String, dialectClass: Class[_]): Unit = {
    val datasource = clusterConfig(database).membership.datasource
    val dialect = selectDialect(datasource, 30.seconds)
    assertEquals(dialectClass, dialect.getClass)
    // Called twice: making the table must also answer Success when the table already exists.
    assertEquals(Success, await(dialect.createManagementInfra()))
    assertEquals(Success, await(dialect.createManagementInfra()))

    val cluster = Cluster(system)
    val me = cluster.selfAddress
    // A def, so each use queries the database again and reflects the latest step.
    def listed = await(dialect.listActiveSeeds(cluster)) match {
      case Data(seeds: List[Seed @unchecked]) => seeds.exists(_.address == me)
    }
    // Starts from no row for this node, whatever an earlier run left behind.
    assertEquals(Success, await(dialect.deregisterSeed(me)))
    // registered by a node whose ttl ran out a minute ago
    assertEquals(Success, await(selectDialect(datasource, -60.seconds).registerSelf(me)))
    // The expired row is not listed; a heartbeat through the 30-second dialect renews it and makes
    // it listed, and deregistering removes it again.
    assertFalse(listed)
    assertEquals(Success, await(dialect.heartbeat(me)))
    assertTrue(listed)
    assertEquals(Success, await(dialect.deregisterSeed(me)))
    assertFalse(listed)
  }

  @Test def membershipOnPostgreSQL(): Unit = checkMembership("postgresql", classOf[ClusterMembershipPostgreSQLDialect])

  @Test def membershipOnMariaDB(): Unit = checkMembership("mariadb", classOf[ClusterMembershipMySQLDialect])

  @Test(expected = classOf[IllegalArgumentException])
  def unknownJdbcUrlIsRefused(): Unit =
    // An H2 URL matches neither dialect, so selection is refused.
    selectDialect(DataSourceConfig(None, "jdbc:h2:mem:cluster", "sa", ""), 30.seconds, failFast = false)

  @Test def clusterModes(): Unit = {
    // Only these exact lowercase names map, and "default" means Standalone.
    assertEquals(List(ClusterMode.Standalone, ClusterMode.HotStandby, ClusterMode.Full),
      List("default", "hot-standby", "full").map(ClusterMode.valueOf))
    for (other <- List("Full", "hot_standby", ""))
      // Each other spelling, case or the empty string must throw NoSuchElementException;
      // fail(other) throws an AssertionError that escapes the catch and names the accepted value.
      try { ClusterMode.valueOf(other); fail(other) } catch { case _: NoSuchElementException => }
  }
}
