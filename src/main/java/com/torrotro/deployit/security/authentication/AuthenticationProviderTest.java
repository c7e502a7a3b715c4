/*
 * Shared JUnit checks for XlAuthenticationProvider, where a subclass supplies the UserService that
 * the provider is built over before each test. Each test wraps a username and password in a
 * UsernamePasswordAuthenticationToken and passes it to authenticate. It then either compares the
 * returned principal and credentials as text or expects BadCredentialsException. The subclass's
 * service must hold the admin and regular-user accounts with the passwords below for the success
 * cases to pass.
 */
package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.security.UserService;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

public abstract class AuthenticationProviderTest {

    /**
     * Fixture accounts: admin and regular-user are expected to log in with their matching
     * passwords, while anonymous is expected to be refused.
     */
    protected static final String ANONYMOUS_USERNAME = "anonymous";
    protected static final String ADMIN_USERNAME = "admin";
    protected static final String ADMIN_PASSWORD = "admin";
    protected static final String REGULAR_USERNAME = "regular-user";
    protected static final String REGULAR_PASSWORD = "the-password-of-the-regular-user";

    /**
     * Replaced before every test, so no authentication state carries from one test to the next.
     */
    private AuthenticationProvider provider;

    /**
     * Called before every test by setupAuthenticationProvider, so an implementation may return
     * either a fresh or a shared service.
     */
    protected abstract UserService getUserService();

    @Before
    public void setupAuthenticationProvider() {
        provider = new XlAuthenticationProvider(getUserService());
    }

    @Test(expected = BadCredentialsException.class)
    public void anonymousUserShouldNotAuthenticateWithAnyPassword() {
        // The value is arbitrary, because the test expects the anonymous account to be refused
        // whatever password it is given.
        final String anonymousPassword = "1234";

        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(ANONYMOUS_USERNAME, anonymousPassword);

        provider.authenticate(token);
    }

    @Test
    public void adminUserShouldAuthenticateWithCorrectPassword() {
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(ADMIN_USERNAME, ADMIN_PASSWORD);

        Authentication authenticated = provider.authenticate(token);

        // Comparing toString output lets the check pass whether the principal is a plain String or
        // an object that renders as the username.
        Assert.assertThat(authenticated.getPrincipal().toString(), CoreMatchers.is(ADMIN_USERNAME));
        Assert.assertThat(authenticated.getCredentials().toString(), CoreMatchers.is(ADMIN_PASSWORD));
    }

    @Test(expected = BadCredentialsException.class)
    public void adminUserShouldNotAuthenticateWithIncorrectPassword() {
        // Appending a suffix gives a password that differs only at its end, here admin-incorrect,
        // so a prefix match would not be enough to pass.
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(ADMIN_USERNAME, ADMIN_PASSWORD + "-incorrect");

        provider.authenticate(token);
    }

    @Test
    public void regularUserShouldAuthenticateWithCorrectPassword() {
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(REGULAR_USERNAME, REGULAR_PASSWORD);

        Authentication authenticated = provider.authenticate(token);

        Assert.assertThat(authenticated.getPrincipal().toString(), CoreMatchers.is(REGULAR_USERNAME));
        Assert.assertThat(authenticated.getCredentials().toString(), CoreMatchers.is(REGULAR_PASSWORD));
    }

    @Test(expected = BadCredentialsException.class)
    public void regularUserShouldNotAuthenticateWithIncorrectPassword() {
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(REGULAR_USERNAME, REGULAR_PASSWORD + "-incorrect");

        provider.authenticate(token);
    }

    @Test(expected = BadCredentialsException.class)
    public void shouldNotAuthenticateWithWrongUsername() {
        // An unknown username paired with a valid password must fail with the same
        // BadCredentialsException as a wrong password.
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(REGULAR_USERNAME + "-incorrect", REGULAR_PASSWORD);

        provider.authenticate(token);
    }

}
