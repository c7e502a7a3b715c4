/*
 * Exposes hot-standby cluster startup as an Akka extension. XlCluster builds an XlClusterProvider
 * from its ClusterConfig, and start wires a hot-standby detector actor to a discovery actor that
 * uses a SQL membership dialect picked from the data source URL.
 */
package com.torrotro.xlplatform.hotstandby

import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement

import akka.actor.{ActorSystem, ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider}
import akka.cluster.Cluster

class XlCluster(config: ClusterConfig) extends ExtensionId[XlClusterProvider] with ExtensionIdProvider {
  override def lookup(): ExtensionId[_ <: Extension] = this
  override def createExtension(system: ExtendedActorSystem) = new XlClusterProvider(system, config)
  override def get(system: ActorSystem): XlClusterProvider = super.get(system)
}

class XlClusterProvider(extendedSystem: ExtendedActorSystem, config: ClusterConfig) extends Extension {
  implicit private val system = extendedSystem
  implicit private val executionContext = system.dispatcher
  private val cluster = Cluster(system)

  def start(initialize: () => Unit): Unit = {
    // The detector is created first because its reference travels in the Start message below;
    // selectDialect then throws IllegalArgumentException out of start for a URL that is not
    // Oracle, MySQL or PostgreSQL.
    val clusterStateManagerActor = system.actorOf(HotStandbyDetector.hotStandbyDetector(initialize))
    val membershipMgmt = ClusterMembershipManagement.selectDialect(config.membership.datasource, config.membership.ttl)
    val discoveryActor = system.actorOf(ClusterDiscoveryActor.props(cluster, membershipMgmt, config.membership.heartbeatInterval))
    discoveryActor ! ClusterDiscoveryActor.Start(clusterStateManagerActor)
  }
}
