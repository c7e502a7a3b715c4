package com.torrotro.deployit.plugin.api.reflect;

/**
 * Identifies a descriptor registry.
 */
public interface DescriptorRegistryId {
}
