package com.torrotro.xlplatform.extensions.exportcis.route

import akka.http.scaladsl.server.AuthorizationFailedRejection
import akka.http.scaladsl.testkit.{RouteTest, TestFrameworkInterface}
import com.torrotro.xlplatform.endpoints.AuthenticatedData
import org.junit.Assert.assertEquals
import org.junit.{After, Test}

class RejectNonAdminTest extends RouteTest with TestFrameworkInterface {
  override def failTest(msg: String): Nothing = throw new AssertionError(msg)

  @After
  def shutDown(): Unit = cleanUp()

  private val routes = new AdminOnlyRoutes().route(system)

  @Test
  def letsAnAdminThroughAndRejectsAnyoneElse(): Unit = {
    Get("/export/cis") ~> routes(AuthenticatedData("admin", Seq("ROLE_ADMIN"))) ~> check {
      assertEquals(s"admin may export from ${system.name}", responseAs[String])
    }
    Get("/export/cis") ~> routes(AuthenticatedData("user-1", Seq("ROLE_USER"))) ~> check {
      assertEquals(List(AuthorizationFailedRejection), rejections)
    }
  }
}
