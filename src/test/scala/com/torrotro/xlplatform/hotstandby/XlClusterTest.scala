/*
 * Starts real clustered actor systems on separate loopback addresses that share the PostgreSQL
 * membership database, and checks hot-standby failover: the first node activates alone, and a
 * standby's callback fires only once the active node leaves or its system dies. It also checks
 * that a node that is already Up beside an active one stays standby whatever the address order,
 * and that discovery stops its actor when the table or the registration fails. NodeState is read
 * and set statically, so all nodes in the JVM share it and the test resets it before each
 * handover.
 */
package com.torrotro.xlplatform.hotstandby

import java.sql.SQLException
import java.util.concurrent.{CountDownLatch, TimeUnit}

import akka.actor.{ActorSystem, Address, Inbox, Terminated}
import akka.cluster.Cluster
import akka.cluster.MemberStatus.Up
import com.torrotro.xlplatform.hotstandby.ClusterMembershipDialectTest.clusterConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Data, Failure, Seed, Success, selectDialect}
import com.torrotro.xlplatform.server.ServerMain
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class XlClusterTest {

  /**
   * Sets the node's hostname and clusterPort 0 (a free port) over the PostgreSQL cluster settings.
   */
  def nodeConfig(host: String) = ClusterConfig(ConfigFactory.parseString(s"""node { hostname = "$host", clusterPort = 0 }""").withFallback(clusterConfig("postgresql").config))

  /**
   * Goes through ServerMain.akkaConfig, so each system gets the cluster provider and remoting
   * address the server would give it.
   */
  def actorSystem(name: String, host: String = "127.0.0.1") = ActorSystem(name, ServerMain.akkaConfig(ConfigFactory.load(), nodeConfig(host), hotStandby = true))

  /** A node as the server starts it, with an address of its own on this machine. */
  class Node(name: String, host: String = "127.0.0.1") {
    val config = nodeConfig(host)
    val system = actorSystem(name, host)
    val activated = new CountDownLatch(1)
    /**
     * Volatile because the callback runs on another thread and the test thread reads the flag
     * after the latch opens.
     */
    @volatile var activeInCallback = false
    // Records whether NodeState was already active when the callback ran, then opens the latch the
    // test waits on.
    new XlCluster(config).get(system).start { () =>
      activeInCallback = NodeState.isActive
      activated.countDown()
    }
    def cluster = Cluster(system)
  }

  /**
   * Polls every 100 ms until the condition holds or the deadline passes, then evaluates it once
   * more for the result: with within(15), a condition that turns true after 3 s returns true after
   * about 30 polls.
   */
  def within(seconds: Int)(condition: => Boolean): Boolean = {
    val end = System.nanoTime + seconds.seconds.toNanos
    while (!condition && System.nanoTime < end) Thread.sleep(100)
    condition
  }

  @Test def aStandbyTakesOverWhenTheActiveNodeLeavesOrDies(): Unit = {
    // a system name of its own: seeds of other runs on the same database are not listed
    val name = "hotstandby-" + System.currentTimeMillis
    val dialect = selectDialect(clusterConfig("postgresql").membership.datasource, 30.seconds)
    // The addresses of the seeds listed for the node's cluster, compared as a set.
    def seeds(node: Node) = Await.result(dialect.listActiveSeeds(node.cluster), 10.seconds) match {
      case Data(seeds: List[Seed @unchecked]) => seeds.map(_.address).toSet
    }
    def leave(node: Node) = node.cluster.leave(node.cluster.selfAddress)
    val first = new Node(name)
    var others = List.empty[Node]
    def standby(host: String) = {
      val node = new Node(name, host)
      // Kept so that the finally block terminates every node.
      others ::= node
      // A standby is accepted once it sees two Up members and its callback has not fired within a
      // second.
      assertTrue(within(30)(node.cluster.state.members.count(_.status == Up) == 2))
      assertFalse(node.activated.await(1, TimeUnit.SECONDS))
      node
    }
    try {
      // The first node is alone, so it activates itself.
      assertTrue(first.activated.await(30, TimeUnit.SECONDS))
      assertTrue(first.activeInCallback)

      // the first node leads (lowest address) and deregisters a standby that leaves; that one stays inactive
      val leaving = standby("127.0.0.2")
      leave(leaving)
      // Once the standby has left, the leader removes its seed, leaving only its own.
      assertTrue(within(15)(seeds(first) == Set(first.cluster.selfAddress)))
      // A count still at 1 means the leaving node never activated.
      assertEquals(1, leaving.activated.getCount)

      val second = standby("127.0.0.3")
      // Without the reset the shared flag would still be true from the first node, and
      // second.activeInCallback would prove nothing.
      NodeState.setActive(false)
      leave(first)
      // Up to 30 s for the cluster to see the leave and activate the second node.
      assertTrue(second.activated.await(30, TimeUnit.SECONDS))
      assertTrue(second.activeInCallback)
      // the new leader deregisters the seed that left
      assertTrue(within(10)(seeds(second) == Set(second.cluster.selfAddress)))

      // an active node whose process dies leaves without a word: it is downed once unreachable, and the standby takes over
      val third = standby("127.0.0.4")
      NodeState.setActive(false)
      // Terminating the system rather than calling leave; the longer 60 s wait below allows for
      // the node first becoming unreachable and being downed.
      second.system.terminate()
      assertTrue(third.activated.await(60, TimeUnit.SECONDS))
      assertTrue(third.activeInCallback)
    } finally {
      (first :: others).foreach(_.system.terminate())
    }
  }

  @Test def aNodeUpBeforeItReadsTheClusterStaysStandbyBesideAnActiveOneWhateverTheirAddresses(): Unit = {
    val active = actorSystem("standby-order", "127.0.0.2")
    val joining = actorSystem("standby-order", "127.0.0.1")
    try {
      // The active system joins itself to form a one-node cluster, which the other then joins.
      Cluster(active).join(Cluster(active).selfAddress)
      Cluster(joining).join(Cluster(active).selfAddress)
      assertTrue(within(30)(Cluster(joining).state.members.count(_.status == Up) == 2))
      val activated = new CountDownLatch(1)
      val detector = joining.actorOf(HotStandbyDetector.hotStandbyDetector(() => activated.countDown()))
      joining.actorOf(ClusterMembershipManagingActor.props(detector, null))
      assertFalse(activated.await(2, TimeUnit.SECONDS))
    } finally {
      joining.terminate()
      active.terminate()
    }
  }

  /** Answers Failure at one step of the discovery: a failed future when it makes the table, a Failure when it registers. */
  class Refusing(step: String) extends ClusterMembershipManagement {
    def createManagementInfra()(implicit ec: ExecutionContext) =
      if (step == "create") Future.failed(new SQLException("no table")) else Future.successful(Success)
    def registerSelf(self: Address)(implicit ec: ExecutionContext) = Future.successful(if (step == "register") Failure("no row") else Success)
    def deregisterSeed(seed: Address)(implicit ec: ExecutionContext) = Future.successful(Success)
    def heartbeat(self: Address)(implicit ec: ExecutionContext) = Future.successful(Success)
    def listActiveSeeds(cluster: Cluster)(implicit ec: ExecutionContext) = Future.successful(Data(Nil))
  }

  @Test def discoveryStopsWhenTheMembershipTableCantBeMadeOrTheNodeRegistered(): Unit = {
    val system = actorSystem("discovery")
    try {
      // For each failing step a fresh discovery actor must stop, seen as Terminated within 10 s.
      for (step <- Seq("create", "register")) {
        // The inbox watches the actor and is also passed as Start's argument.
        val inbox = Inbox.create(system)
        val discovery = system.actorOf(ClusterDiscoveryActor.props(Cluster(system), new Refusing(step), 1.second))
        inbox.watch(discovery)
        discovery ! ClusterDiscoveryActor.Start(inbox.getRef())
        assertTrue(inbox.receive(10.seconds).isInstanceOf[Terminated])
        // No members means discovery did not join any cluster, not even one of itself.
        assertTrue(Cluster(system).state.members.isEmpty)
      }
    } finally {
      system.terminate()
    }
  }
}
