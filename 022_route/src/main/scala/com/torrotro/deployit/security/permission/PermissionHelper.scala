package com.torrotro.deployit.security.permission

import com.torrotro.deployit.security.{PermissionEnforcer, Permissions, SecurityServiceLocator}
import org.springframework.security.core.Authentication

object PermissionHelper {

  /**
   * Asks the registered PermissionEnforcer; while none is registered only the ROLE_ADMIN authority makes an admin.
   */
  def isAdmin(auth: Authentication): Boolean = {
    val principals = Permissions.authenticationToPrincipals(auth)
    val enforcer = SecurityServiceLocator.getPermissionEnforcer
    if (enforcer == null) principals.contains(PermissionEnforcer.ROLE_ADMIN)
    else enforcer.isAdmin(principals, SecurityServiceLocator.getRoleService.getRolesFor(auth))
  }
}
