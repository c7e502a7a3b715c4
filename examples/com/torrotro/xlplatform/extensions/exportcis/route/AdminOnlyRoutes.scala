package com.torrotro.xlplatform.extensions.exportcis.route

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.server.{Directives, Route}
import akka.stream.ActorMaterializer
import com.torrotro.xlplatform.endpoints.{AuthenticatedData, ExtensionRoutes}
import com.torrotro.xlplatform.server.ServerMain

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

/**
 * Plays the host: starts the server, so that rejectNonAdmin asks its security services, then mounts the route
 * on http://127.0.0.1:8090 (another port as argument). The host's login is not here: the user is taken from the
 * X-User header and his authorities from the comma-separated X-Authorities header.
 */
object AdminOnlyRoutes extends Directives {
  def main(args: Array[String]): Unit = {
    ServerMain.main(Array.empty)
    implicit val system = ActorSystem("extension-routes")
    implicit val materializer = ActorMaterializer()
    val routes = new AdminOnlyRoutes().route(system)
    val host = headerValueByName("X-User") { user =>
      optionalHeaderValueByName("X-Authorities") { authorities =>
        routes(AuthenticatedData(user, authorities.toSeq.flatMap(_.split(",")).map(_.trim)))
      }
    }
    val port = args.headOption.fold(8090)(_.toInt)
    Http().bindAndHandle(host, "127.0.0.1", port)
    println(s"Serving the extension route on http://127.0.0.1:$port/export/cis")
  }
}
