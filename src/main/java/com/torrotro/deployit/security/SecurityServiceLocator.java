package com.torrotro.deployit.security;

/**
 * Hands the security services to code that isn't wired, such as permission handlers. Constructing
 * it registers them.
 */
public class SecurityServiceLocator {
    private static PermissionEnforcer permissionEnforcer;
    private static RoleService roleService;

    public SecurityServiceLocator(PermissionEnforcer permissionEnforcer, RoleService roleService) {
        SecurityServiceLocator.permissionEnforcer = permissionEnforcer;
        SecurityServiceLocator.roleService = roleService;
    }

    public static PermissionEnforcer getPermissionEnforcer() {
        return permissionEnforcer;
    }

    public static RoleService getRoleService() {
        return roleService;
    }
}
