/*
 * Empty ProgressLogger: log returns at once, never formatting its arguments.
 */
package com.torrotro.deployit.repository;

/**
 * Discards progress messages.
 */
public class NullProgressLogger implements ProgressLogger {
    @Override
    public void log(String format, Object... args) {
    }
}
