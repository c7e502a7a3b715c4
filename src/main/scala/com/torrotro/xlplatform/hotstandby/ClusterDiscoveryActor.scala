/*
 * Drives one node through cluster start-up as a chain of states, where each state starts an
 * asynchronous membership call and the result is piped back to this actor as a message. A Start
 * message begins the chain and records the state-manager actor, which Join later hands to a child
 * ClusterMembershipManagingActor. Success replies move the actor from Initial to Register to Join,
 * while a Failure in the first two states stops it. In Beating, a repeating timer keeps sending
 * heartbeats for as long as the actor lives.
 */
package com.torrotro.xlplatform.hotstandby

import akka.actor.{ActorRef, LoggingFSM, Props}
import akka.cluster.Cluster
import akka.pattern.pipe
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.Seed

import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration

/**
  * Register self as a seed with forgetting previous seed membership,
  * then join cluster from active seeds
  * Then start running heartbeat
  */
class ClusterDiscoveryActor(cluster: Cluster,
                            membershipMgmt: ClusterMembershipManagement,
                            heartbeatInterval: FiniteDuration
                           ) extends LoggingFSM[ClusterDiscoveryActor.State, ClusterDiscoveryActor.Data] {

  import ClusterDiscoveryActor._
  import ClusterMembershipManagement.Data
  import ClusterMembershipManagement.Failure
  import ClusterMembershipManagement.Success

  /**
   * Runs the future callbacks and pipeTo deliveries used in every state below.
   */
  private implicit val executor = context.system.dispatcher

  startWith(Initial, Empty)

  when(Initial) {
    case Event(Start(stateManagerActor), _) ⇒
      // The result comes back to this actor as a message, and Success moves on to Register; a
      // failed future comes back as a Failure.
      membershipMgmt.createManagementInfra() recover { case e ⇒ Failure(e.toString) } pipeTo self

      // Only the state data changes here, and later goto calls keep it, so the reference is still
      // there when Join matches MembershipRegistry.
      stay() using MembershipRegistry(stateManagerActor)

    case Event(Success, _) ⇒
      goto(Register)

    case Event(Failure(msg), _) ⇒
      log.error(msg)
      context.stop(self)
      // context.stop takes effect asynchronously, so the handler must still return a next state.
      stay()
  }

  onTransition {
    case _ -> Register ⇒
      log.info("Starting node registration")
      val selfAddress = cluster.selfAddress
      (membershipMgmt.deregisterSeed(selfAddress) flatMap {
        // registerSelf runs only if deregistering the old seed entry returned Success, and its
        // result is the one that comes back.
        case Success ⇒
          membershipMgmt.registerSelf(selfAddress)
        case failure ⇒
          Future.successful(failure)
      }) pipeTo self
  }

  when(Register) {
    case Event(Success, _) ⇒
      goto(Join)

    case Event(Failure(msg), _) ⇒
      log.error(msg)
      context.stop(self)
      stay()
  }

  onTransition {
    case _ -> Join ⇒
      log.info("Listing seeds of the cluster from the DB")
      membershipMgmt.listActiveSeeds(cluster) pipeTo self
  }

  when(Join) {
    case Event(Data(seq: Seq[Seed]), MembershipRegistry(clusterStateManager)) ⇒
      log.info(s"Joining the cluster of: $seq")
      // do not count this node in
      val otherSeeds = seq.filterNot(_.address == cluster.selfAddress)
      // With seeds [self, B], otherSeeds is [B] and the node joins B. With [self] alone, it joins
      // its own address and starts a new single-node cluster.
      if (otherSeeds.isEmpty) {
        log.info("Joining an empty cluster")
        cluster.join(cluster.selfAddress)
      }
      else {
        log.info(s"Joining a pre-seeded cluster at $otherSeeds")
        cluster.joinSeedNodes(otherSeeds.map(_.address).toList)
      }

      context.actorOf(ClusterMembershipManagingActor.props(clusterStateManager, membershipMgmt))

      goto(Beating)
  }

  onTransition {
    case _ -> Beating ⇒
      log.info("Starting heartbeat timer")
      // The timer is keyed by name and repeats, so each interval sends Heartbeat until the actor
      // stops.
      setTimer("heartbeat", Heartbeat, heartbeatInterval, repeat = true)
  }

  when(Beating) {
    case Event(Heartbeat, _) ⇒
      log.debug("Our heart is still beating...")
      membershipMgmt.heartbeat(cluster.selfAddress) pipeTo self
      stay()

    // A Failure reply to a heartbeat does not match here and falls through to whenUnhandled, where
    // it is only logged.
    case Event(Success, _) ⇒
      stay()
  }

  whenUnhandled {
    // Catches messages the current state does not expect, such as a second Start, and stays in
    // that state.
    case Event(msg, _) ⇒
      log.warning(s"unhandled message $msg")
      stay()
  }

  initialize()
}

object ClusterDiscoveryActor {
  def props(cluster: Cluster,
            membershipMgmt: ClusterMembershipManagement,
            heartbeatInterval: FiniteDuration) =
    Props(classOf[ClusterDiscoveryActor], cluster, membershipMgmt, heartbeatInterval)

  // FSM: States
  sealed trait State
  case object Initial extends State
  case object Register extends State
  case object Join extends State
  case object Beating extends State

  // FSM: Data
  sealed trait Data
  case object Empty extends Data
  case class MembershipRegistry(actorRef: ActorRef) extends Data

  // FSM: Messages
  case class Start(stateManagerActor: ActorRef)
  case object Heartbeat
}
