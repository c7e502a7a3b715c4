package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the permissions that roles hold on a CI, or globally when the CI is null, empty
 * or "global".
 */
public interface PermissionEditor {

    Map<Role, Set<Permission>> readPermissions(String onConfigurationItem, String rolePattern, Paging paging, Ordering order);

    void editPermissions(String onConfigurationItem, Map<Role, Set<Permission>> permissions);
}
