// Stand-in for the release-management host's permission checker: a user holds a permission when one of its authorities names it.
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.permission.Permission;

import javax.ws.rs.ForbiddenException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class PermissionChecker {

    public void check(Permission permission) {
        Authentication user = SecurityContextHolder.getContext().getAuthentication();
        boolean granted = user != null && user.getAuthorities().stream()
                .anyMatch(authority -> permission.getPermissionName().equals(authority.getAuthority()));
        if (!granted) {
            throw new ForbiddenException("Permission " + permission.getPermissionName() + " is required");
        }
    }
}
