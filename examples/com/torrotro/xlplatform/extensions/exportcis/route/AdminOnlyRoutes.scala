package com.torrotro.xlplatform.extensions.exportcis.route

import akka.actor.ActorSystem
import akka.http.scaladsl.server.Route
import com.torrotro.xlplatform.endpoints.{AuthenticatedData, ExtensionRoutes}

/**
 * An extension route, as a host would mount it: only an admin gets an answer.
 */
class AdminOnlyRoutes extends ExtensionRoutes {
  override def route(system: ActorSystem): AuthenticatedData => Route = auth =>
    path("export" / "cis") {
      rejectNonAdmin(auth) {
        complete(s"${auth.username} may export from ${system.name}")
      }
    }
}
