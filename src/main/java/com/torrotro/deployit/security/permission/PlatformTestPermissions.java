/*
 * Test-only permissions registered through Permission.definePermission when the class loads, both
 * at CI level with the final flag true: one under the environments root and one under the
 * applications root.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.plugin.api.udm.Metadata;

public class PlatformTestPermissions {
    // Define two permissions with implicit read set to true.
    public static final Permission IMPLICIT_READ = Permission.definePermission(
                            "implicit",
                            PermissionHandler.Level.CI,
                            Metadata.ConfigurationItemRoot.ENVIRONMENTS,
                            true);
    public static final Permission IMPLICIT_READ_APP = Permission.definePermission(
                            "implicit_app",
                            PermissionHandler.Level.CI,
                            Metadata.ConfigurationItemRoot.APPLICATIONS,
                            true);
}
