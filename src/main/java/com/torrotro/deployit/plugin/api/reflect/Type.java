package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.Prefix;

/**
 * The name of a configuration item type: the prefix of its package, a dot and the simple class
 * name, for example repo-tck.SampleCi.
 */
public final class Type {
    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public static Type valueOf(String name) {
        return new Type(name);
    }

    public static Type valueOf(Class<?> clazz) {
        Prefix prefix = clazz.getPackage().getAnnotation(Prefix.class);
        if (prefix == null) {
            throw new IllegalArgumentException("The package of " + clazz.getName() + " has no @Prefix");
        }
        return new Type(prefix.value() + "." + clazz.getSimpleName());
    }

    public boolean exists() {
        return DescriptorRegistry.exists(this);
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    /**
     * True when one of this type's superclasses or interfaces is the given type; a type is not a
     * subtype of itself.
     */
    public boolean isSubTypeOf(Type superType) {
        return exists() && getDescriptor().superTypes.contains(superType);
    }

    public boolean instanceOf(Type superType) {
        return equals(superType) || isSubTypeOf(superType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && name.equals(((Type) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
