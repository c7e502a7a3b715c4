package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;

import java.util.List;

import org.springframework.security.core.Authentication;

/**
 * Roles and the principals assigned to them: global roles, and local roles defined on a CI.
 */
public interface RoleService {

    boolean roleExists(String roleName);

    long countRoles(Number onConfigurationItem, String rolePattern);

    long countRoles(String onConfigurationItem, String rolePattern);

    List<Role> getRoles();

    List<Role> getRoles(String rolePattern, Paging paging, Ordering order);

    /**
     * The local roles defined on the CI.
     */
    List<Role> getRoles(String onConfigurationItem);

    Role getRoleForRoleName(String roleName);

    List<Role> getRolesFor(String principal);

    List<Role> getRolesFor(String principal, String rolePattern, Paging paging, Ordering order);

    List<Role> getRolesFor(Authentication auth);

    List<Role> getRolesFor(Authentication auth, String rolePattern, Paging paging, Ordering order);

    /**
     * The global roles, each with its principals.
     */
    List<Role> readRoleAssignments();

    List<Role> readRoleAssignments(String rolePattern, Paging paging, Ordering order);

    /**
     * The local roles defined on the CI, each with its principals and member roles.
     */
    List<Role> readRoleAssignments(String onConfigurationItem);

    /**
     * Replaces all global roles and their principals; new roles get an id.
     */
    void writeRoleAssignments(List<Role> roles);

    /**
     * Replaces the local roles defined on the CI; new roles get an id.
     */
    void writeRoleAssignments(String onConfigurationItem, List<Role> roles);

    String create(String name, String onConfigurationItem);

    String createOrUpdateRole(Role role, String onConfigurationItem);

    String rename(String name, String newName, String onConfigurationItem);

    void deleteByName(String name);

    void deleteById(String roleId);
}
