/*
 * Decides whether an authenticated user is an admin by handing the enforcer his principals and the
 * roles the role service returns for him.
 */
package com.torrotro.deployit.security.permission

import com.torrotro.deployit.security.{Permissions, SecurityServiceLocator}
import org.springframework.security.core.Authentication

object PermissionHelper {

  /**
   * Asks the registered PermissionEnforcer.
   */
  def isAdmin(auth: Authentication): Boolean =
    SecurityServiceLocator.getPermissionEnforcer.isAdmin(Permissions.authenticationToPrincipals(auth), SecurityServiceLocator.getRoleService.getRolesFor(auth))
}
