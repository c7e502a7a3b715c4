package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.security.core.Authentication;

/**
 * Decides a user's permissions: an admin holds them all; anyone else through the roles of his
 * principals.
 */
public class PermissionEnforcer {
    public static final String ROLE_ADMIN = "ROLE_ADMIN";

    private final PermissionChecker permissionChecker;
    private final RoleService roleService;

    public PermissionEnforcer(PermissionChecker permissionChecker, RoleService roleService) {
        this.permissionChecker = permissionChecker;
        this.roleService = roleService;
    }

    public boolean hasLoggedInUserPermission(List<Permission> permissions, String onConfigurationItem) {
        Authentication auth = Permissions.getAuthentication();
        List<Role> roles = roleService.getRolesFor(auth);
        return isAdmin(Permissions.authenticationToPrincipals(auth), roles)
                || permissionChecker.checkPermission(permissions, onConfigurationItem, roles, auth);
    }

    /**
     * An admin has the ROLE_ADMIN authority among his principals, or one of his roles holds ADMIN.
     */
    public boolean isAdmin(Collection<String> principals, List<Role> roles) {
        return principals.contains(ROLE_ADMIN)
                || permissionChecker.checkPermission(Collections.singletonList(PlatformPermissions.ADMIN), (String) null, roles);
    }
}
