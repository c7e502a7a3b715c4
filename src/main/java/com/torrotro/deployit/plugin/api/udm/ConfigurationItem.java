package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * An item in the repository, identified by its id, the path under the repository root.
 */
public interface ConfigurationItem {
    String getId();

    void setId(String id);

    Type getType();

    String get$internalId();

    boolean hasProperty(String name);

    Object getProperty(String name);

    void setProperty(String name, Object value);
}
