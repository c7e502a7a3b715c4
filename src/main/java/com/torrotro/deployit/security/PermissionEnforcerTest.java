/*
 * Abstract JUnit base that checks PermissionEnforcer against the RoleService, PermissionChecker
 * and PermissionEditor a subclass supplies. Setup assigns global roles devver and admin and local
 * roles on envGroup and envDept. It grants EDIT_SECURITY to devver while authenticated as
 * ROLE_ADMIN, then switches to user-1 in group-1, so every handler check runs as that user. Tests
 * grant and revoke through TestPermissions and assert handler results before and after each
 * change. The protected envGroup, envDept, environment and appGroup fields must already be set
 * when setup runs, since it reads their ids.
 */
package com.torrotro.deployit.security;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PermissionHandler;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.security.permission.PlatformTestPermissions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;

public abstract class PermissionEnforcerTest {
    private PermissionHandler loginHandler;
    private PermissionHandler readHandler;
    
    private PermissionEnforcer permissionEnforcer;
    private RoleService roleService;
    
    protected Directory envGroup;
    protected Directory envDept;
    protected Environment environment;

    protected Directory appGroup;
    
    private Role devver;
    private Role admin;
    private Role lRoleA;
    private Role lRoleB;
    private TestPermissions permissions;

    /**
     * Each factory is called once per test from setup, so a subclass may return fresh or shared
     * instances.
     */
    protected abstract RoleService getRoleService();
    protected abstract PermissionChecker getPermissionChecker();
    protected abstract PermissionEditor getPermissionEditor();

    @Before
    public void setup() {
        roleService = getRoleService();
        // Every grant and revoke in the tests goes through this helper, built on the same role
        // service and the subclass's editor.
        permissions = new TestPermissions(roleService, getPermissionEditor());

        permissionEnforcer = new PermissionEnforcer(getPermissionChecker(), roleService);

        // Constructed only for its side effect of registering the enforcer
        new SecurityServiceLocator(permissionEnforcer, null);

        // Handlers are fetched after the enforcer is registered, and each test queries them for
        // the current authentication.
        loginHandler = PlatformPermissions.LOGIN.getPermissionHandler();
        readHandler = PlatformPermissions.READ.getPermissionHandler();
        
        devver = new Role("devver");
        admin = new Role("administrator");
        // A-Role holds devver by role name rather than a principal, so user-1 reaches it through
        // group-1 and devver wherever A-Role is assigned.
        lRoleA = new Role("A-Role").withRoles(devver.getName());
        // B-Role names user-1 directly, giving a second route into local roles that does not
        // depend on devver.
        lRoleB = new Role("B-Role").withPrincipals("user-1");
        devver.getPrincipals().add("group-1");
        admin.getPrincipals().add("admin-group");
        // Global assignments; cleanup resets only these.
        roleService.writeRoleAssignments(Lists.newArrayList(devver, admin));
        roleService.writeRoleAssignments(envGroup.getId(), Lists.newArrayList(lRoleA));
        // envDept carries both local roles, so tests on it can grant to either membership route.
        roleService.writeRoleAssignments(envDept.getId(), Lists.newArrayList(lRoleA, lRoleB));

        // The grant of EDIT_SECURITY is made as an admin authority; the next line switches to
        // user-1, whose group-1 authority matches devver's principal.
        SecurityTemplate.setAuthentication(new TestingAuthenticationToken("admin", "admin", "ROLE_ADMIN"));
        permissions.grant(PlatformPermissions.EDIT_SECURITY, devver, null);
        SecurityTemplate.setAuthentication(new TestingAuthenticationToken("user-1", "user-1", "group-1"));

    }
    
    @After
    public void cleanup() {
        // Writing an empty global list removes devver and admin between tests; grants and the
        // local assignments on envGroup and envDept are not reset here, so tests revoke what they
        // grant.
        roleService.writeRoleAssignments(Lists.<Role>newArrayList());
    }
    
    @Test
    public void shouldCheckForPermissionGrantedToRole() {
        // A null id checks the permission without a CI, matching grants made with a null CI.
        assertThat(loginHandler.hasPermission(null), equalTo(false));
        permissions.grant(PlatformPermissions.LOGIN, devver, null);
        assertThat(loginHandler.hasPermission(null), equalTo(true));
        permissions.revoke(PlatformPermissions.LOGIN, devver, null);
        assertThat(loginHandler.hasPermission(null), equalTo(false));
    }
    
    @Test
    public void shouldCheckForCiGroupPermissionGrantedToRole() {
        // Expects devver's READ grant on envGroup to cover the environment id as well.
        checkPermissions(devver, environment.getId(), envGroup.getId());
    }

    @Test
    public void shouldCheckForCiPermissionGrantedToRoleOnSameNode() {
        checkPermissions(lRoleA, envGroup.getId(), envGroup.getId());
    }

    @Test
    public void shouldCheckForCiPermissionGrantedToRoleOnParentNode() {
        checkPermissions(lRoleA, environment.getId(), envGroup.getId());
    }

    /**
     * onConfiguration is the id checked and ci the id granted on; the check must be false before
     * the grant, true after it and false again after the revoke.
     */
    private void checkPermissions(Role role, String onConfiguration, String ci) {
        assertThat(readHandler.hasPermission(onConfiguration), equalTo(false));

        permissions.grant(PlatformPermissions.READ, role, ci);
        assertThat(readHandler.hasPermission(onConfiguration), equalTo(true));
        permissions.revoke(PlatformPermissions.READ, role, ci);
        assertThat(readHandler.hasPermission(onConfiguration), equalTo(false));
    }
    
    @Test
    public void shouldHaveReadPermissionWhenGrantedCiLevelPermission() { 
        checkRelatedReadPermission(PlatformPermissions.READ, envGroup.getId(), envGroup.getId());
        // IMPLICIT_READ_APP granted on appGroup must also make READ true on appGroup.
        checkRelatedReadPermission(PlatformTestPermissions.IMPLICIT_READ_APP, appGroup.getId(), appGroup.getId());
    }

    /**
     * Requires that granting p gives READ on the node, and that revoking p removes both p and the
     * READ it brought, so p must imply READ without leaving an explicit READ behind.
     */
    private void checkRelatedReadPermission(Permission p, String grantedNode, String checkNode) {
        permissions.grant(p, devver, grantedNode);
        assertThat(readHandler.hasPermission(checkNode), equalTo(true));

        assertThat(p.getPermissionHandler().hasPermission(checkNode), equalTo(true));
        permissions.revoke(p, devver, grantedNode);
        assertThat(p.getPermissionHandler().hasPermission(checkNode), equalTo(false));
        assertThat(readHandler.hasPermission(checkNode), equalTo(false));
    }

    @Test
    public void shouldNotRevokedExplicitReadWhenRevokingAnotherPermission() {
        permissions.grant(PlatformPermissions.READ, devver, envGroup.getId());
        PermissionHandler implicitReadHandler = PlatformTestPermissions.IMPLICIT_READ.getPermissionHandler();
        permissions.grant(PlatformTestPermissions.IMPLICIT_READ, devver, envGroup.getId());

        assertThat(readHandler.hasPermission(envGroup.getId()), equalTo(true));
        assertThat(implicitReadHandler.hasPermission(envGroup.getId()), equalTo(true));
        
        permissions.revoke(PlatformTestPermissions.IMPLICIT_READ, devver, envGroup.getId());
        
        assertThat(implicitReadHandler.hasPermission(envGroup.getId()), equalTo(false));
        // The explicit READ granted earlier survives revoking IMPLICIT_READ on the same role and
        // node.
        assertThat(readHandler.hasPermission(envGroup.getId()), equalTo(true));

        // Revoked here because cleanup does not undo grants.
        permissions.revoke(PlatformPermissions.READ, devver, envGroup.getId());
    }

    @Test
    public void shouldNotRevokedExplicitReadWhenRevokingAnotherPermissionFromOtherRole() {
        PermissionHandler editRepoHandler = PlatformPermissions.EDIT_REPO.getPermissionHandler();

        assertThat(readHandler.hasPermission(environment.getId()), equalTo(false));
        assertThat(editRepoHandler.hasPermission(environment.getId()), equalTo(false));

        // user-1 holds A-Role on envDept through devver, and this READ on envDept is expected to
        // reach the environment id.
        permissions.grant(PlatformPermissions.READ, lRoleA, envDept.getId());
        assertThat(readHandler.hasPermission(environment.getId()), equalTo(true));
        assertThat(editRepoHandler.hasPermission(environment.getId()), equalTo(false));

        // user-1 holds B-Role on envDept as a named principal.
        permissions.grant(PlatformPermissions.EDIT_REPO, lRoleB, envDept.getId());
        assertThat(readHandler.hasPermission(environment.getId()), equalTo(true));
        assertThat(editRepoHandler.hasPermission(environment.getId()), equalTo(true));

        // Revoking EDIT_REPO from B-Role must leave the READ that A-Role holds.
        permissions.revoke(PlatformPermissions.EDIT_REPO, lRoleB, envDept.getId());
        assertThat(readHandler.hasPermission(environment.getId()), equalTo(true));
        assertThat(editRepoHandler.hasPermission(environment.getId()), equalTo(false));

        permissions.revoke(PlatformPermissions.READ, lRoleA, envDept.getId());
        assertThat(readHandler.hasPermission(environment.getId()), equalTo(false));
        assertThat(editRepoHandler.hasPermission(environment.getId()), equalTo(false));

    }

    @Test
    public void shouldNotRemoveReadPermissionForUserWhenAnotherUserHasGrantedRelatedPermission() {
        permissions.grant(PlatformPermissions.READ, devver, envGroup.getId());
        // admin lists only admin-group, so user-1's READ here comes only from devver's explicit
        // grant.
        permissions.grant(PlatformTestPermissions.IMPLICIT_READ, admin, envGroup.getId());
        
        // devver never held IMPLICIT_READ; this revoke must not touch devver's explicit READ.
        permissions.revoke(PlatformTestPermissions.IMPLICIT_READ, devver, envGroup.getId());

        assertThat(readHandler.hasPermission(envGroup.getId()), equalTo(true));
        
        permissions.revoke(PlatformTestPermissions.IMPLICIT_READ, admin, envGroup.getId());
        permissions.revoke(PlatformPermissions.READ, devver, envGroup.getId());
    }

    @Test
    public void shouldBeAdminUserWhenGrantedAdminPermission() {
        assertThat(readHandler.hasPermission(envGroup.getId()), equalTo(false));

        permissions.grant(PlatformPermissions.ADMIN, devver, null);
        // isAdmin takes the principals and the roles to test, here user-1 with devver holding
        // ADMIN.
        assertThat(permissionEnforcer.isAdmin(Lists.<String>newArrayList("user-1"), Lists.<Role>newArrayList(devver)), equalTo(true));

        // ADMIN implies READ on envGroup although no READ was granted there.
        assertThat(readHandler.hasPermission(envGroup.getId()), equalTo(true));

        permissions.revoke(PlatformPermissions.ADMIN, devver, null);

        assertThat(readHandler.hasPermission(envGroup.getId()), equalTo(false));
    }

    @Test
    public void shouldBeAdminUserWhenGrantedCorrectAuthority() {
        // The ROLE_ADMIN authority alone makes user-1 an admin, without any ADMIN grant to a role.
        SecurityTemplate.setAuthentication(new TestingAuthenticationToken("user-1", "user-1", "ROLE_ADMIN"));

        assertThat(permissionEnforcer.isAdmin(Lists.<String>newArrayList( "user-1", "ROLE_ADMIN"), Lists.<Role>newArrayList()), equalTo(true));

        assertThat(readHandler.hasPermission(envGroup.getId()), equalTo(true));
    }

    @Test
    public void shouldRevokePermissionInOneGoWhenGrantedTwice() {
        permissions.grant(PlatformPermissions.READ, devver, envGroup.getId());
        // A second identical grant must not need a second revoke.
        permissions.grant(PlatformPermissions.READ, devver, envGroup.getId());
        assertThat(readHandler.hasPermission(envGroup.getId()), equalTo(true));
        permissions.revoke(PlatformPermissions.READ, devver, envGroup.getId());
        assertThat(readHandler.hasPermission(envGroup.getId()), equalTo(false));
    }

    @Test
    public void shouldRevokePermissionWhenRemovingUserFromLocalRoleMembership() {
        assertThat(readHandler.hasPermission(environment.getId()), equalTo(false));
        permissions.grant(PlatformPermissions.READ, lRoleB, envDept.getId());
        assertThat(readHandler.hasPermission(environment.getId()), equalTo(true));
        // The next assertion requires the rewritten assignment to no longer include user-1.
        lRoleB.withPrincipals("unknown");
        // This write also drops A-Role from envDept, which holds no grant in this test.
        roleService.writeRoleAssignments(envDept.getId(), Lists.newArrayList(lRoleB));
        assertThat(readHandler.hasPermission(environment.getId()), equalTo(false));
        // Restoring user-1 and rewriting must bring the existing READ grant back into effect.
        lRoleB.withPrincipals("user-1");
        roleService.writeRoleAssignments(envDept.getId(), Lists.newArrayList(lRoleB));
        assertThat(readHandler.hasPermission(environment.getId()), equalTo(true));
    }
}
