package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;

/**
 * Tells whether roles hold any of the permissions on a CI, or globally when the CI is null or empty.
 */
public interface PermissionChecker {

    boolean checkPermission(List<Permission> permissions, String onConfigurationItem, List<Role> allRoles);

    boolean checkPermission(List<Permission> permissions, String onConfigurationItem, List<Role> allRoles, Authentication auth);

    Map<String, Boolean> checkPermission(List<Permission> permissions, List<String> onConfigurationItems, List<Role> allRoles);

    Map<String, Boolean> checkPermission(List<Permission> permissions, List<String> onConfigurationItems, List<Role> allRoles, Authentication auth);
}
