/*
 * Checks isCustomPassword: a key such as db.password counts, the application's own keystore
 * password key does not, and db.passwords, one letter longer, does not.
 */
package com.torrotro.deployit.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PasswordUtilTest {

    @Test
    public void customPasswordsArePasswordKeysOutsideTheApplicationOnes() {
        assertTrue(PasswordUtil.isCustomPassword("db.password"));
        assertFalse(PasswordUtil.isCustomPassword(PasswordUtil.KEY_REPOSITORY_KEYSTORE_PASSWORD));
        assertFalse(PasswordUtil.isCustomPassword("db.passwords"));
    }
}
