/*
 * Gives this package's Akka HTTP routes a directive that continues only for authenticated admin
 * callers.
 */
package com.torrotro.xlplatform.extensions.exportcis

import com.torrotro.deployit.security.permission.PermissionHelper
import com.torrotro.xlplatform.endpoints.AuthenticatedData
import akka.http.scaladsl.server._

package object route extends Directives {

  def rejectNonAdmin(auth: AuthenticatedData): Directive0 =
    // A rejection, not a completed response, lets other route alternatives still be tried.
    if (!PermissionHelper.isAdmin(auth.toAuthentication)) reject(AuthorizationFailedRejection)
    else pass
}
