/*
 * Abstract JUnit base that drives a subclass's UserService through read, create, list, password
 * change and delete. Each test runs authenticated as admin/admin, and the earlier authentication
 * is restored afterwards. Composite tests chain private steps in a fixed order, because each step
 * expects the test user's state left by the one before. Tests that create extra users delete them
 * at the end. Checking that a user can log in is left to the subclass.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.Authentication;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

public abstract class UserServiceTest {
    /**
     * The store must already hold this admin account, since every test authenticates with it and
     * canReadAdminUser reads it.
     */
    private static String ADMIN_USERNAME = "admin";
    private static String ADMIN_PASSWORD = "admin";
    private static String TEST_USERNAME = "test-user";
    private static String TEST_PASSWORD = "initial-password-for-test-user";
    private static String MODIFIED_TEST_PASSWORD = "modified-password-for-test-user";

    private UserService userService;
    private Authentication originalAuthentication;

    protected abstract UserService getUserService();

    @Before
    public void setupUserService() {
        userService = getUserService();
    }

    @Before
    public void authenticateAsAdmin() {
        // setCredentials returns the authentication in place before, kept so
        // restoreOriginalAuthentication can put it back.
        originalAuthentication = SecurityTemplate.setCredentials(ADMIN_USERNAME, ADMIN_PASSWORD);
    }

    @After
    public void restoreOriginalAuthentication() {
        SecurityTemplate.restoreAuthentication(originalAuthentication);
    }

    @Test
    public void canReadAdminUser() {
        User adminUser = userService.read(ADMIN_USERNAME);
        assertThat(adminUser, is(notNullValue()));
        assertThat(adminUser.getUsername(), is(ADMIN_USERNAME));
        assertThat(adminUser.isAdmin(), is(true));
    }

    @Test
    public void shouldCreateModifyAndDeleteUser() {
        // Order matters: creation asserts the user is absent, and deletion asserts it still
        // exists.
        shouldCreateUser();
        shouldModifyPasswordOfUser();
        shouldDeleteUser();
    }

    @Test
    public void shouldListUsernames() {
        userService.create(TEST_USERNAME + "-1", TEST_PASSWORD);
        userService.create(TEST_USERNAME + "-2", TEST_PASSWORD);

        List<String> usernames = userService.listUsernames();
        assertThat(usernames, hasItems(TEST_USERNAME + "-1", TEST_USERNAME + "-2", "admin"));
        // Exactly three names means the store must hold only admin before this test.
        assertThat(usernames, hasSize(3));
        
        userService.delete(TEST_USERNAME + "-1");
        userService.delete(TEST_USERNAME + "-2");
    }

    @Test
    public void shouldListFilteredUsernames() {
        userService.create(TEST_USERNAME + "-1", TEST_PASSWORD);
        userService.create(TEST_USERNAME + "-2", TEST_PASSWORD);
        userService.create("Vanya", TEST_PASSWORD);
        userService.create("Paul", TEST_PASSWORD);

        //get filtered list of user names containing the word 'user'
        List<String> usernames = userService.listUsernames("user", null, null);
        // hasItems checks membership only, so both orders of the two names pass.
        assertThat(usernames, hasItems(new String[]{"test-user-1", "test-user-2"}));

        //get list of user names containing the word 'user' with the descending order of user names
        List<String> usernames2 = userService.listUsernames("user", null, new Ordering("DESC"));
        assertThat(usernames2, hasItems(new String[]{"test-user-2", "test-user-1"}));

        //get ordered list of first 3 user names in descending order
        Paging paging1 = new Paging(1, 3);
        // Paging takes a 1-based page and a page size. Sorted descending without regard to case,
        // the five names are Vanya, test-user-2, test-user-1, Paul, admin, so page 1 of size 3
        // gives the first three.
        List<String> usernames3 = userService.listUsernames(null, paging1, new Ordering("DESC"));
        assertThat(usernames3, hasItems(new String[]{"Vanya", "test-user-2", "test-user-1"}));
        assertThat(usernames3, hasSize(3));

        //get list of user names in the 4-th item on page is Paul
        Paging paging2 = new Paging(4, 1);
        // Page 4 with size 1 is the fourth name in that order, Paul.
        List<String> usernames4 = userService.listUsernames(null, paging2, new Ordering("DESC"));
        assertThat(usernames4, hasItems(new String[]{"Paul"}));
        assertThat(usernames4, hasSize(1));

        //get filtered list with paging and specified ordering
        List<String> usernames5 = userService.listUsernames("test", paging1, new Ordering("userName:ASC"));
        // Only two names contain "test", so a page of size 3 returns two.
        assertThat(usernames5, hasSize(2));
        assertThat(usernames5, hasItems(new String[]{"test-user-1", "test-user-2"}));

        userService.delete(TEST_USERNAME + "-1");
        userService.delete(TEST_USERNAME + "-2");
        userService.delete("Vanya");
        userService.delete("Paul");
    }

    @Test
    public void shouldModifyPasswordsProvidingTheOldOne() {
        shouldCreateUser();
        shouldRejectModifyingPasswordWhenPreviousIsWrong();
        shouldModifyPasswordWhenProvidingPrevious();
        shouldDeleteUser();
    }

    /**
     * The second create must throw; the catch deletes Paul before rethrowing so the expected
     * exception still ends the test without leaving the user behind.
     */
    @Test(expected = UserAlreadyExistsException.class)
    public void shouldRejectCreatingSameUserTwice() {
        userService.create("Paul", TEST_PASSWORD);
        try {
            userService.create("Paul", TEST_PASSWORD);
            return;
        } catch (UserAlreadyExistsException uaee) {
            userService.delete("Paul");
            throw uaee;
        }
    }

    @Test(expected = UserAlreadyExistsException.class)
    public void shouldRejectCreatingSameUserWithDifferentCaseTwice() {
        userService.create("Vanya", TEST_PASSWORD);
        try {
            // "VANYA" must collide with "Vanya", so the service compares usernames without regard
            // to case.
            userService.create("Vanya".toUpperCase(), TEST_PASSWORD);
            return;
        } catch (UserAlreadyExistsException uaee) {
            userService.delete("Vanya");
            throw uaee;
        }
    }

    /**
     * Requires the test user to be absent, so this must run first in each composite test.
     */
    private void shouldCreateUser() {
        assertTestUserDoesNotExist();

        userService.create(TEST_USERNAME, TEST_PASSWORD);
        
        assertTestUserDoesExist();
        assertTestUserCanLogin();
    }

    private void shouldModifyPasswordOfUser() {
        // The two-argument form sets a new password without the old one.
        userService.modifyPassword(TEST_USERNAME, MODIFIED_TEST_PASSWORD);
        
        assertTestUserCanLogin();
    }

    private void shouldModifyPasswordWhenProvidingPrevious() {
        // The third argument is the current password, TEST_PASSWORD at this point.
        userService.modifyPassword(TEST_USERNAME, MODIFIED_TEST_PASSWORD, TEST_PASSWORD);
        
        assertTestUserCanLogin();
    }

    private void shouldRejectModifyingPasswordWhenPreviousIsWrong() {
        Exception caughtException = null;
        try {
            // Passing the new password as the old one cannot match the stored TEST_PASSWORD.
            userService.modifyPassword(TEST_USERNAME, MODIFIED_TEST_PASSWORD, MODIFIED_TEST_PASSWORD);
        } catch (Exception exception) {
            // Any exception is caught so its type and message are asserted explicitly below.
            caughtException = exception;
        }
        assertThat(caughtException, is(notNullValue()));
        assertThat(caughtException, is(instanceOf(IllegalArgumentException.class)));
        assertThat(caughtException.getMessage(), containsString("Failed to change password: Old password does not match."));
    }

    private void shouldDeleteUser() {
        assertThat(userService.read(TEST_USERNAME), is(notNullValue()));
        
        userService.delete(TEST_USERNAME);
        
        assertTestUserDoesNotExist();
    }

    /**
     * A missing user is reported by NotFoundException rather than null, so the empty catch is the
     * passing path.
     */
    private void assertTestUserDoesNotExist() {
        try {
            userService.read(TEST_USERNAME);
            fail("Did not expect to read user " + TEST_USERNAME);
        } catch (NotFoundException notFoundException) {
        }
    }

    private void assertTestUserDoesExist() {
        User foundUser = userService.read(TEST_USERNAME);
        assertThat(foundUser, is(notNullValue()));
        assertThat(foundUser.getUsername(), is(TEST_USERNAME));
        // Users made through create are not admins.
        assertThat(foundUser.isAdmin(), is(false));
    }

    /**
     * Called after creation and after a password change, with nothing saying which password is
     * current, so a subclass must work out which of the two passwords applies.
     */
    protected abstract void assertTestUserCanLogin();
}
