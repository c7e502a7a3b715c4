/*
 * Tests the admin-only route against real security services: each test boots a fresh Jackrabbit
 * repository in a temporary folder, whose role service and permission checker are registered in
 * SecurityServiceLocator before the test and cleared after it.
 */
package com.torrotro.xlplatform.extensions.exportcis.route

import akka.http.scaladsl.server.AuthorizationFailedRejection
import akka.http.scaladsl.testkit.{RouteTest, TestFrameworkInterface}
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.security.{JcrPermissionChecker, JcrRoleService, PermissionEnforcer, SecurityServiceLocator}
import com.torrotro.xlplatform.endpoints.AuthenticatedData
import com.torrotro.xlplatform.test.jcr.JackrabbitRepositoryProvider
import org.junit.Assert.assertEquals
import org.junit.rules.TemporaryFolder
import org.junit.{After, Before, Test}

class RejectNonAdminTest extends RouteTest with TestFrameworkInterface {
  override def failTest(msg: String): Nothing = throw new AssertionError(msg)

  private val home = new TemporaryFolder
  private val provider = new JackrabbitRepositoryProvider

  /**
   * The security services over a test repository, registered as the server registers them.
   */
  @Before
  def registerSecurityServices(): Unit = {
    home.create()
    val config = JackrabbitRepositoryProvider.settings(home.getRoot)
    val jcrTemplate = new JcrTemplate(provider.boot(config), config.credentials)
    val roleService = new JcrRoleService(jcrTemplate)
    // Constructing the locator is what registers the services; the instance itself is not kept.
    new SecurityServiceLocator(new PermissionEnforcer(new JcrPermissionChecker(jcrTemplate, roleService), roleService), roleService)
  }

  @After
  def shutDown(): Unit = {
    // RouteTest's cleanUp shuts down the testkit's actor system.
    cleanUp()
    // Null services replace the registration, so a later test never sees services over a
    // repository that has been shut down.
    new SecurityServiceLocator(null, null)
    provider.shutdown()
    home.delete()
  }

  /**
   * Built from the testkit's actor system, so the expected answer names that system.
   */
  private val routes = new AdminOnlyRoutes().route(system)

  @Test
  def letsAnAdminThroughAndRejectsAnyoneElse(): Unit = {
    Get("/export/cis") ~> routes(AuthenticatedData("admin", Seq("ROLE_ADMIN"))) ~> check {
      assertEquals(s"admin may export from ${system.name}", responseAs[String])
    }
    // A non-admin gets no response, only a single AuthorizationFailedRejection.
    Get("/export/cis") ~> routes(AuthenticatedData("user-1", Seq("ROLE_USER"))) ~> check {
      assertEquals(List(AuthorizationFailedRejection), rejections)
    }
  }
}
