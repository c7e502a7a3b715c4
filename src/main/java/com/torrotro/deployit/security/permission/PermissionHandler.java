package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.security.SecurityServiceLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks one permission for the logged-in user, through the registered PermissionEnforcer.
 */
public class PermissionHandler {

    public enum Level { GLOBAL, CI }

    private final Permission permission;

    public PermissionHandler(Permission permission) {
        this.permission = permission;
    }

    /**
     * A global permission is checked globally whatever the CI. READ is also held through any
     * permission with implicit read that applies to the CI.
     */
    public boolean hasPermission(String onConfigurationItem) {
        String ci = permission.getLevel() == Level.GLOBAL ? null : onConfigurationItem;
        List<Permission> permissions = new ArrayList<>();
        permissions.add(permission);
        if (permission == PlatformPermissions.READ) {
            Permission.values().stream().filter(p -> p.isImplicitRead() && p.isApplicableTo(ci)).forEach(permissions::add);
        }
        return SecurityServiceLocator.getPermissionEnforcer().hasLoggedInUserPermission(permissions, ci);
    }
}
