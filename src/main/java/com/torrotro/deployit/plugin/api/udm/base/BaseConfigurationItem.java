/*
 * Implements ConfigurationItem by storing the id and bookkeeping fields directly and handing named
 * property access to the PropertyDescriptor of the item's runtime type. The type is derived from
 * the class on each call, so a subclass needs @Prefix on its package and a registered descriptor
 * before property access works.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * The base of the configuration item types: the id, the type from the class, and the properties
 * reached by name through the type's descriptor.
 */
public abstract class BaseConfigurationItem implements ConfigurationItem {
    private String id;
    private String $token;
    private String $internalId;
    private CiAttributes $ciAttributes;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Type getType() {
        return Type.valueOf(getClass());
    }

    @Override
    public String get$internalId() {
        return $internalId;
    }

    public String get$token() {
        return $token;
    }

    public void set$token(String $token) {
        this.$token = $token;
    }

    public void set$ciAttributes(CiAttributes $ciAttributes) {
        this.$ciAttributes = $ciAttributes;
    }

    @Override
    public boolean hasProperty(String name) {
        // False for an unknown name, where getProperty and setProperty refuse it instead.
        return getType().getDescriptor().getPropertyDescriptor(name) != null;
    }

    @Override
    public Object getProperty(String name) {
        return propertyDescriptor(name).get(this);
    }

    @Override
    public void setProperty(String name, Object value) {
        propertyDescriptor(name).set(this, value);
    }

    private PropertyDescriptor propertyDescriptor(String name) {
        // getDescriptor refuses a type that was never registered, before the name is even checked.
        PropertyDescriptor pd = getType().getDescriptor().getPropertyDescriptor(name);
        checkArgument(pd != null, "Type %s has no property %s", getType(), name);
        return pd;
    }
}
