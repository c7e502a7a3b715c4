package com.torrotro.deployit.repository.core;

/**
 * Marks the configuration item types that permissions can be set on.
 */
public interface Securable {
}
