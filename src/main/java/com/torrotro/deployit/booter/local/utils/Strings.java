/*
 * Null-safe string tests. isBlank relies on trim, which strips only characters up to U+0020, so a
 * string of non-breaking spaces is not blank.
 */
package com.torrotro.deployit.booter.local.utils;

public class Strings {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Null, empty, or only whitespace.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
