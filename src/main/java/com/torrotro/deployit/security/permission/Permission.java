package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named permission, granted globally or on CIs (under one root, or under any when root is null).
 * Defined permissions are found again by their name, as stored in the repository.
 */
public class Permission {
    private static final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    private final String permissionName;
    private final PermissionHandler.Level level;
    private final ConfigurationItemRoot root;
    private final boolean implicitRead;
    private final PermissionHandler permissionHandler;

    private Permission(String permissionName, PermissionHandler.Level level, ConfigurationItemRoot root, boolean implicitRead) {
        this.permissionName = permissionName;
        this.level = level;
        this.root = root;
        this.implicitRead = implicitRead;
        this.permissionHandler = new PermissionHandler(this);
    }

    /**
     * With implicitRead, holding the permission on a CI also grants READ there.
     */
    public static Permission definePermission(String permissionName, PermissionHandler.Level level, ConfigurationItemRoot root, boolean implicitRead) {
        Permission permission = new Permission(permissionName, level, root, implicitRead);
        permissions.put(permissionName, permission);
        return permission;
    }

    public static Permission find(String permissionName) {
        loadDefinitions();
        return permissions.get(permissionName);
    }

    static Collection<Permission> values() {
        loadDefinitions();
        return permissions.values();
    }

    /**
     * Reading a field of each class that defines permissions loads it, and so defines its permissions.
     */
    private static void loadDefinitions() {
        Permission[] defined = {PlatformPermissions.ADMIN, DeployitPermissions.IMPORT_REMOVE};
    }

    /**
     * A global permission applies to the global id (empty or "global"); a CI permission to the ids
     * under its root.
     */
    public boolean isApplicableTo(String id) {
        boolean global = Strings.isEmpty(id) || "global".equals(id);
        if (level == PermissionHandler.Level.GLOBAL) {
            return global;
        }
        return !global && (root == null || root.getRootNodeName().equals(id.split("/")[0]));
    }

    public String getPermissionName() {
        return permissionName;
    }

    public PermissionHandler.Level getLevel() {
        return level;
    }

    public boolean isImplicitRead() {
        return implicitRead;
    }

    public PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
