/*
 * Defines the platform's permissions as shared constants; PermissionHandler checks the
 * GLOBAL-level ones with no CI, whatever CI the caller names, and passes the CI through for the
 * CI-level ones.
 */
package com.torrotro.deployit.security.permission;

import static com.torrotro.deployit.security.permission.Permission.definePermission;
import static com.torrotro.deployit.security.permission.PermissionHandler.Level.CI;
import static com.torrotro.deployit.security.permission.PermissionHandler.Level.GLOBAL;

/**
 * The permissions of the platform.
 */
public class PlatformPermissions {
    public static final Permission ADMIN = definePermission("admin", GLOBAL, null, false);
    public static final Permission LOGIN = definePermission("login", GLOBAL, null, false);
    public static final Permission EDIT_SECURITY = definePermission("security#edit", GLOBAL, null, false);
    /**
     * Being CI-level, READ is checked against the CI the caller names.
     */
    public static final Permission READ = definePermission("read", CI, null, false);
    public static final Permission EDIT_REPO = definePermission("repo#edit", CI, null, true);
}
