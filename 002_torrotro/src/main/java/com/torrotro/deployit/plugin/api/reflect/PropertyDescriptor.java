package com.torrotro.deployit.plugin.api.reflect;

/**
 * Describes one property of a configuration item type.
 */
public interface PropertyDescriptor {

    PropertyKind getKind();
}
