/*
 * Sorts configuration keys into password kinds: a key ending in ".password" counts as a custom
 * password unless it is one of the fixed application password keys listed here.
 */
package com.torrotro.deployit.util;

import com.google.common.collect.Lists;

import java.util.List;

public class PasswordUtil {

    public static final String KEY_KEYSTORE_PASSWORD = "keystore.password";
    public static final String KEY_KEYSTORE_KEYPASSWORD = "keystore.keypassword";
    public static final String KEY_TRUSTSTORE_PASSWORD = "truststore.password";
    public static final String KEY_REPOSITORY_KEYSTORE_PASSWORD = "repository.keystore.password";
    public static final String KEY_ADMIN_PASSWORD = "admin.password";
    public static final String PASSWORD_SUFFIX = ".password";

    public static final List<String> APPLICATION_PASSWORDS =
        Lists.newArrayList(KEY_ADMIN_PASSWORD, KEY_KEYSTORE_PASSWORD, KEY_REPOSITORY_KEYSTORE_PASSWORD, KEY_KEYSTORE_KEYPASSWORD, KEY_TRUSTSTORE_PASSWORD);

    public static boolean isCustomPassword(String key) {
        // A null key throws NullPointerException. For example, "db.password" returns true, while
        // "admin.password" returns false because it is in the list.
        return key.endsWith(".password") && !APPLICATION_PASSWORDS.contains(key);
    }
}
