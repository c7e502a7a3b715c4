package com.torrotro.deployit.repository;

/**
 * Reports the progress of a change set; messages are String.format patterns.
 */
public interface ProgressLogger {
    void log(String format, Object... args);
}
