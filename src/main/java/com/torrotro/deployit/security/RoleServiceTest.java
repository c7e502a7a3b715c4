/*
 * Defines shared contract tests that any RoleService implementation runs by subclassing this class
 * and supplying the service through getRoleService. Before each test a fresh fixture of three
 * roles is built: john holds both developer and deployer, and kate holds administrator. After each
 * test an empty list is written, so stored roles do not carry over into the next test. The tests
 * write whole lists through writeRoleAssignments and read them back through readRoleAssignments,
 * getRoles and getRolesFor, checking replace-all writes, per-principal lookup and id assignment
 * for newly added roles.
 */
package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.junit.Assert.assertThat;

/**
 * Standard test cases for "RoleService" implementations.
 */
public abstract class RoleServiceTest {

    private RoleService roleService;
    private List<Role> roleAssignments;
    private Role developer;
    private Role deployer;
    private Role administrator;

    /**
     * Called once per test from init; whether it returns a new or a shared instance is left to the
     * subclass, and clear empties the store either way.
     */
    protected abstract RoleService getRoleService();

    @Before
    public void init() {
        roleService = getRoleService();
        developer = new Role("developer");
        deployer = new Role("deployer");
        administrator = new Role("administrator");
        developer.getPrincipals().add("john");
        // John is put in two roles, so getRolesFor must be able to return more than one role for a
        // single principal.
        deployer.getPrincipals().addAll(Arrays.asList(new String[] { "john", "sam" }));
        administrator.getPrincipals().add("kate");
        // Arrays.asList gives a fixed-size list, so tests that add or remove roles copy it into an
        // ArrayList first.
        roleAssignments = Arrays.asList(developer, deployer, administrator);
    }

    @After
    public void clear() {
        // Writing an empty list replaces all stored roles, as shouldOverwriteExistingRolesWithNew
        // checks, so the next test starts with no roles.
        roleService.writeRoleAssignments(new ArrayList<>());
    }

    @Test
    public void shouldNotFailOnNoRolesRead() {
        // Relies on the store starting empty; the service must return an empty list here, not
        // null.
        List<Role> assignments = roleService.readRoleAssignments();
        assertThat(assignments, notNullValue());
        assertThat(assignments, hasSize(0));
    }

    @Test
    public void shouldReadWrittenRoles() {
        List<Role> roles = roleService.getRoles();
        assertThat(roles, hasSize(0));
        roleService.writeRoleAssignments(roleAssignments);
        roles = roleService.getRoles();
        assertThat(roles, hasSize(3));
    }

    @Test
    public void shouldReadAndWriteRoleAssignments() {
        roleService.writeRoleAssignments(roleAssignments);
        List<Role> result = roleService.readRoleAssignments();
        // Compared as sets, so the order in which the service returns roles does not matter.
        assertThat(new HashSet<Role>(result), equalTo(new HashSet<>(roleAssignments)));
    }

    @Test
    public void shouldOverwriteExistingRolesWithNew() {
        roleService.writeRoleAssignments(roleAssignments);
        roleService.writeRoleAssignments(new ArrayList<>());
        assertThat(roleService.readRoleAssignments(), hasSize(0));
    }

    @Test
    public void shouldGetNoRolesForNonExistingPrincipal() {
        // Runs on an empty store, so no principal has any roles yet.
        List<Role> rolesFor = roleService.getRolesFor("non-existing");
        assertThat(rolesFor, hasSize(0));
    }

    @Test
    public void shouldGetRolesForExistingPrincipals() {
        roleService.writeRoleAssignments(roleAssignments);
        List<Role> rolesForJohn = roleService.getRolesFor("john");
        assertThat(rolesForJohn, hasItem(developer));
        assertThat(rolesForJohn, hasItem(deployer));
        List<Role> rolesForKate = roleService.getRolesFor("kate");
        assertThat(rolesForKate, hasItem(administrator));
    }

    @Test
    public void shouldAssignNewIdToNewRole() {
        roleService.writeRoleAssignments(roleAssignments);

        List<Role> otherRoleAssignments = new ArrayList<>();
        otherRoleAssignments.addAll(roleAssignments);
        Role loser = new Role("loser");
        loser.getPrincipals().add("mallory");
        otherRoleAssignments.add(loser);

        // Removing developer checks that a write also deletes roles missing from the new list, not
        // only adds new ones.
        otherRoleAssignments.remove(developer);

        roleService.writeRoleAssignments(otherRoleAssignments);

        List<Role> roles = roleService.getRoles();
        assertThat(roles, not(hasItem(developer)));
        assertThat(roles, hasItem(loser));
        // hasItem and indexOf compare with Role.equals, so the stored role must still equal the
        // local one after the service gives it an id; only the stored copy is checked for that id.
        assertThat(roles.get(roles.indexOf(loser)).getId(), notNullValue());
    }

    @Test
    public void shouldAssignNewIdToNewRoleWithMinus1Id() {
        roleService.writeRoleAssignments(roleAssignments);

        List<Role> otherRoleAssignments = new ArrayList<>();
        otherRoleAssignments.addAll(roleAssignments);
        // Same scenario as the test above, but the role is built with an explicit null id.
        Role loser = new Role(null, "loser");
        loser.getPrincipals().add("mallory");
        otherRoleAssignments.add(loser);

        otherRoleAssignments.remove(developer);
        roleService.writeRoleAssignments(otherRoleAssignments);

        List<Role> roles = roleService.getRoles();
        assertThat(roles, not(hasItem(developer)));
        assertThat(roles, hasItem(loser));
        assertThat(roles.get(roles.indexOf(loser)).getId(), notNullValue());
    }

    @Test
    public void shouldNotMergeTwoRolesWithEmptyRoleId() {
        roleService.writeRoleAssignments(roleAssignments);

        List<Role> otherRoleAssignments = new ArrayList<>();
        otherRoleAssignments.addAll(roleAssignments);
        Role loser = new Role("loser");
        loser.getPrincipals().add("mallory");
        Role superman = new Role("superman");
        superman.getPrincipals().add("clark");
        otherRoleAssignments.add(loser);
        otherRoleAssignments.add(superman);

        // Both new roles are written in one call; if the service matched them to each other, their
        // principals would mix, which the assertions below would catch.
        roleService.writeRoleAssignments(otherRoleAssignments);

        List<Role> roles = roleService.readRoleAssignments();
        assertThat(roles, hasItem(loser));
        assertThat(roles, hasItem(superman));

        assertThat(roles.get(roles.indexOf(loser)).getPrincipals(), hasItem("mallory"));
        assertThat(roles.get(roles.indexOf(loser)).getPrincipals(), not(hasItem("clark")));

        assertThat(roles.get(roles.indexOf(superman)).getPrincipals(), hasItem("clark"));
        assertThat(roles.get(roles.indexOf(superman)).getPrincipals(), not(hasItem("mallory")));
    }
}
