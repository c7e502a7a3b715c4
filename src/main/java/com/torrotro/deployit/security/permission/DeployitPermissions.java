/*
 * Loading this class, which Permission.find forces, registers IMPORT_REMOVE by name.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;

import static com.torrotro.deployit.security.permission.Permission.definePermission;
import static com.torrotro.deployit.security.permission.PermissionHandler.Level.CI;

/**
 * The permissions of deployments.
 */
public class DeployitPermissions {
    /**
     * Applies only to CI ids under the APPLICATIONS root, and also grants READ there.
     */
    public static final Permission IMPORT_REMOVE = definePermission("import#remove", CI, ConfigurationItemRoot.APPLICATIONS, true);
}
