/*
 * Changes one permission of one role on a CI by reading the whole role-to-permissions map,
 * changing it in memory and writing it all back. Both grant and revoke go through edit. edit first
 * asks the EDIT_SECURITY handler whether the current user may edit that CI.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.security.access.AccessDeniedException;

/**
 * Grants and revokes single permissions for the test kits, as a user who may edit security.
 */
public class TestPermissions {
    private final PermissionEditor permissionEditor;

    public TestPermissions(RoleService roleService, PermissionEditor permissionEditor) {
        this.permissionEditor = permissionEditor;
    }

    public void grant(Permission permission, Role role, String onConfigurationItem) {
        // computeIfAbsent adds an empty set for a role without one, so granting works for roles
        // that held nothing.
        edit(onConfigurationItem, permissions -> permissions.computeIfAbsent(role, r -> new HashSet<>()).add(permission));
    }

    public void revoke(Permission permission, Role role, String onConfigurationItem) {
        // For a role missing from the map, getOrDefault gives a detached set, so the map is
        // written back unchanged.
        edit(onConfigurationItem, permissions -> permissions.getOrDefault(role, new HashSet<>()).remove(permission));
    }

    private void edit(String onConfigurationItem, Consumer<Map<Role, Set<Permission>>> change) {
        if (!PlatformPermissions.EDIT_SECURITY.getPermissionHandler().hasPermission(onConfigurationItem)) {
            throw new AccessDeniedException("Not allowed to edit the security of [" + onConfigurationItem + "]");
        }
        // The returned map must be mutable for the change to take effect.
        Map<Role, Set<Permission>> permissions = permissionEditor.readPermissions(onConfigurationItem, null, null, null);
        change.accept(permissions);
        permissionEditor.editPermissions(onConfigurationItem, permissions);
    }
}
