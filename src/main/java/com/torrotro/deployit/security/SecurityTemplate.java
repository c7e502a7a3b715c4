/*
 * Sets the Authentication in SecurityContextHolder's current context, which
 * Permissions.getAuthentication reads back.
 */
package com.torrotro.deployit.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Sets who the current thread runs as.
 */
public class SecurityTemplate {

    public static void setAuthentication(Authentication authentication) {
        // Null leaves nobody logged in, so getAuthenticatedUserName returns null.
        SecurityContextHolder.getContext().setAuthentication(authentication);
    }
}
