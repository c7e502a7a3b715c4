/*
 * Decides whether this node is the active or hot-standby member of an Akka cluster using a finite
 * state machine. After an Initialize message it collects membership changes until it sees its own
 * join; if no other member was recorded by then it becomes Active, otherwise Standby. In Standby
 * it becomes Active once a departure leaves it as the oldest remaining member. Every transition
 * into Active runs activate(), which sets the node flag and then invokes the callback supplied
 * through Props.
 */
package com.torrotro.xlplatform.hotstandby

import akka.actor._
import akka.cluster.Member

import scala.collection.immutable.SortedSet
import scala.concurrent.ExecutionContextExecutor

object HotStandbyDetector {
  /**
   * The supplied function becomes the actor's doActivation callback, run each time the machine
   * enters Active.
   */
  def hotStandbyDetector(initialize: () => Unit): Props = Props(classOf[HotStandbyDetector], initialize)

  sealed trait ClusterStateEvent
  case class SelfAddedToCluster(member: Member) extends ClusterStateEvent
  case object Initialize extends ClusterStateEvent
  case class ClusterMemberAdded(member: Member) extends ClusterStateEvent
  case class ClusterMemberLeft(member: Member) extends ClusterStateEvent

  sealed trait State
  case object Initial extends State
  case object AwaitSelfRegistration extends State
  case object Standby extends State
  case object Active extends State
  case object SplitBrainDetection extends State

  sealed trait Data
  case class ClusterMembers(members: SortedSet[Member]) extends Data
  case class Brain(me: Member, members: SortedSet[Member]) extends Data
}

class HotStandbyDetector(doActivation: () => Unit) extends LoggingFSM[HotStandbyDetector.State, HotStandbyDetector.Data] {
  import HotStandbyDetector._

  implicit private val executor: ExecutionContextExecutor = context.system.dispatcher

  when(Initial) {
    case Event(Initialize, _) =>
      stateLog("Initializing Cluster State...")
      // Age ordering replaces the startWith set, so the head of the set is always the oldest
      // member.
      goto(AwaitSelfRegistration) using ClusterMembers(SortedSet.empty(Member.ageOrdering))
  }

  when(AwaitSelfRegistration) {
    case Event(ClusterMemberAdded(member), ClusterMembers(members)) =>
      stateLog(s"Cluster member $member joined")
      stay() using ClusterMembers(members + member)

    case Event(ClusterMemberLeft(member), ClusterMembers(members)) =>
      stateLog(s"Cluster member $member left")
      stay() using ClusterMembers(members - member)

    // This guarded case must come before the unguarded one, or a lone first node would never
    // become Active.
    case Event(SelfAddedToCluster(me), ClusterMembers(members)) if members.isEmpty =>
      stateLog("I've joined the cluster and am the only one. Becoming active!")
      goto(Active) using Brain(me, members + me)

    case Event(SelfAddedToCluster(me), ClusterMembers(members)) =>
      stateLog("I've joined an active cluster, going to Standby mode")
      goto(Standby) using Brain(me, members + me)
  }

  onTransition {
    // Fires on any goto into Active, whether from AwaitSelfRegistration or Standby; stay() does
    // not trigger it.
    case _ -> Active => activate()
  }

  when(Active) {
    case Event(ClusterMemberAdded(member), Brain(me, members)) =>
      stateLog(s"Cluster member $member joined")
      stay() using Brain(me, members + member)

    case Event(ClusterMemberLeft(member), Brain(me, members)) =>
      stateLog(s"Cluster member $member left")
      stay() using Brain(me, members - member)
  }

  when(Standby) {
    case Event(ClusterMemberAdded(member), Brain(me, members)) =>
      stateLog(s"Cluster member $member joined")
      stay() using Brain(me, members + member)

    case Event(ClusterMemberLeft(member), Brain(me, members)) =>
      stateLog(s"Cluster member $member left")
      val newMembers = members - member
      // members are ordered by age, so the head is the oldest remaining node
      if (newMembers.headOption.exists(_.uniqueAddress == me.uniqueAddress)) {
        stateLog("I'm the oldest one, become Active")
        goto(Active) using Brain(me, newMembers)
      } else {
        stay() using Brain(me, newMembers)
      }
  }

  /**
   * The by-name message is only built when this is called.
   */
  def stateLog(m: => String) = log.info(s"$stateName -- $m")

  def activate(): Unit = {
    stateLog("Taking over the cluster")
    // The flag is set before the callback runs, so the callback already sees the node as active.
    NodeState.setActive(true)

    stateLog("Invoking activation callback")
    doActivation()

    stateLog("Fully activated!")
  }

  startWith(Initial, ClusterMembers(SortedSet[Member]()(Member.ordering)))

  // Must follow all when/startWith declarations so the FSM starts with them registered.
  initialize()
}
