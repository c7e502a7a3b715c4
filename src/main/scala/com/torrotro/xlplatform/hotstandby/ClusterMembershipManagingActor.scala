/*
 * Relays Akka cluster membership events to a cluster-state actor as its own messages. On start it
 * subscribes to member-up, member-removed and leader-change events. The first message is a
 * snapshot: receive sends Initialize and the members already Up, then picks one of two behaviours
 * according to whether this node leads. The leader behaviour also deregisters removed members as
 * seeds, and the actor swaps behaviours when leadership changes.
 */
package com.torrotro.xlplatform.hotstandby

import akka.actor.{Actor, ActorRef, Address, Props}
import akka.cluster.ClusterEvent._
import akka.cluster.MemberStatus.Up
import akka.cluster.{Cluster, Member}
import com.torrotro.xlplatform.hotstandby.HotStandbyDetector._
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement
import grizzled.slf4j.Logging

object ClusterMembershipManagingActor {
  def props(clusterStateManagingActor: ActorRef, clusterMembershipDialect: ClusterMembershipManagement) =
    Props(classOf[ClusterMembershipManagingActor], clusterStateManagingActor, clusterMembershipDialect)
}

class ClusterMembershipManagingActor(clusterStateManagingActor: ActorRef, membershipMgmt: ClusterMembershipManagement) extends Actor with Logging {
  lazy val cluster = Cluster(context.system)
  lazy val me: Address = cluster.selfUniqueAddress.address

  @throws[Exception](classOf[Exception])
  override def preStart(): Unit = {
    super.preStart()
    // InitialStateAsSnapshot makes a CurrentClusterState the first message, and only receive
    // handles it; every later event goes to the behaviour receive chooses.
    cluster.subscribe(self, initialStateMode = InitialStateAsSnapshot, classOf[MemberUp], classOf[MemberRemoved], classOf[LeaderChanged])
  }

  @throws[Exception](classOf[Exception])
  override def postStop(): Unit = {
    cluster.unsubscribe(self)
    super.postStop()
  }

  def deregisterSeedNode(member: Member): Unit = {
    // The actor's dispatcher is the execution context for the membership service call.
    membershipMgmt.deregisterSeed(member.uniqueAddress.address)(context.dispatcher)
  }

  /**
   * Behaviour while this node leads. A leader change to another address switches to listening, and
   * LeaderChanged(None) matches no case, so the behaviour stays as it is.
   */
  def membershipAdministration: Receive = {
    case MemberUp(member) if member.isMe =>
      clusterStateManagingActor ! SelfAddedToCluster(member)

    case MemberUp(member) =>
      clusterStateManagingActor ! ClusterMemberAdded(member)

    // A cluster that shuts down here reports every member removed: that is no leaving of theirs.
    case MemberRemoved(member, _) if !cluster.isTerminated =>
      clusterStateManagingActor ! ClusterMemberLeft(member)
      deregisterSeedNode(member)

    case LeaderChanged(Some(leader)) if leader != cluster.selfAddress =>
       context.become(membershipListening)
  }

  /**
   * Removed members are only reported here, not deregistered. The actor returns to administration
   * once this node becomes leader.
   */
  def membershipListening: Receive = {
    case MemberUp(member) if member.isMe =>
      clusterStateManagingActor ! SelfAddedToCluster(member)

    case MemberUp(member) =>
      clusterStateManagingActor ! ClusterMemberAdded(member)

    case MemberRemoved(member, _) if !cluster.isTerminated =>
      clusterStateManagingActor ! ClusterMemberLeft(member)

    case LeaderChanged(Some(leader)) if leader == cluster.selfAddress =>
      context.become(membershipAdministration)
  }

  override def receive: Receive = {
    case CurrentClusterState(members, _, _, leader, _) =>
      logger.info(s"Received cluster state with $members")
      clusterStateManagingActor ! Initialize
      // Members not yet Up are skipped here and arrive later as MemberUp events. This node comes
      // last, so that the state actor knows every other member when it is told of itself.
      members.filter(_.status == Up).toSeq.sortBy(_.isMe).foreach({ member =>
        if (member.isMe) {
          clusterStateManagingActor ! SelfAddedToCluster(member)
        } else {
          clusterStateManagingActor ! ClusterMemberAdded(member)
        }
      })
      // A snapshot with no leader (None) selects listening.
      context.become(if (leader.contains(cluster.selfAddress)) membershipAdministration else membershipListening)
  }

  private implicit class ExtendedMember(member: Member) {
    /**
     * Unique addresses are compared, so a restarted node on the same host and port does not count
     * as this one.
     */
    def isMe: Boolean = member.uniqueAddress == cluster.selfUniqueAddress
    def isNotMe: Boolean = !isMe
  }
}
