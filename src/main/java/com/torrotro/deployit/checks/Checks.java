/*
 * Checks that throw NullPointerException or IncorrectArgumentException, formatting the message
 * only when the check fails.
 */
package com.torrotro.deployit.checks;

/**
 * Argument checks; messages are String.format patterns.
 */
public class Checks {

    public static <T> T checkNotNull(T value, String message, Object... args) {
        if (value == null) {
            throw new NullPointerException(String.format(message, args));
        }
        // Returning the value lets a check sit inside an assignment.
        return value;
    }

    public static void checkArgument(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new IncorrectArgumentException(message, args);
        }
    }

    public static class IncorrectArgumentException extends IllegalArgumentException {
        public IncorrectArgumentException(String message, Object... args) {
            // The message is always formatted, even with no arguments, so a literal percent sign
            // must be written %%.
            super(String.format(message, args));
        }
    }
}
