/*
 * Declares a contract for Akka HTTP route groups built from AuthenticatedData.
 */
package com.torrotro.xlplatform.endpoints

import akka.actor.ActorSystem
import akka.http.scaladsl.server.{Directives, Route}

trait ExtensionRoutes extends Directives {
  /**
   * The actor system is given first; the returned function maps each AuthenticatedData to a Route.
   */
  def route(system: ActorSystem): AuthenticatedData => Route
}
