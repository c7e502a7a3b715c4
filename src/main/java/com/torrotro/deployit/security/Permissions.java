package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The user of Spring Security's context.
 */
public class Permissions {

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * Null when nobody is logged in.
     */
    public static String getAuthenticatedUserName() {
        Authentication authentication = getAuthentication();
        return authentication == null ? null : authentication.getName();
    }

    /**
     * The user's name and the names of his authorities; none without a user.
     */
    public static Collection<String> authenticationToPrincipals(Authentication auth) {
        List<String> principals = new ArrayList<>();
        if (auth != null) {
            principals.add(auth.getName());
            for (GrantedAuthority authority : auth.getAuthorities()) {
                principals.add(authority.getAuthority());
            }
        }
        return principals;
    }
}
