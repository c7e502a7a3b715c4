/*
 * Builds, once per class, the description of a configuration item type: its Type name, its
 * @Metadata, the prefixed types it extends or implements, and its @Property fields, each wrapped
 * in a PropertyDescriptor. The constructor does all the reflection, so a class without @Metadata
 * or with an unsupported property type is refused at construction. The query methods afterwards
 * only read the collected data.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Prefix;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Describes a type from its class: the @Metadata on it, its supertypes and its @Property fields,
 * superclasses' first.
 */
public class Descriptor {
    final Type type;
    /**
     * Holds every prefixed ancestor, not only the direct ones, so subtype checks here and in
     * DescriptorRegistry need no walk.
     */
    final Set<Type> superTypes = new LinkedHashSet<>();
    private final Class<?> clazz;
    private final Metadata metadata;
    private final Map<String, PropertyDescriptor> propertyDescriptors = new LinkedHashMap<>();

    public Descriptor(Class<?> clazz) {
        this.clazz = clazz;
        this.type = Type.valueOf(clazz);
        this.metadata = clazz.getAnnotation(Metadata.class);
        checkArgument(metadata != null, "Class %s is not annotated with @Metadata", clazz.getName());
        addSuperTypes(clazz);
        addPropertyDescriptors(clazz);
    }

    private void addSuperTypes(Class<?> c) {
        Set<Class<?>> supers = new LinkedHashSet<>();
        if (c.getSuperclass() != null) {
            supers.add(c.getSuperclass());
        }
        supers.addAll(Arrays.asList(c.getInterfaces()));
        for (Class<?> s : supers) {
            if (s.getPackage() != null && s.getPackage().isAnnotationPresent(Prefix.class)) {
                superTypes.add(Type.valueOf(s));
            }
            // Recursion goes on through classes whose package has no @Prefix, so a prefixed type
            // above them is still found. Example: a class implementing FolderArtifact gets
            // udm.FolderArtifact, udm.SourceArtifact and udm.Artifact among its supertypes.
            addSuperTypes(s);
        }
    }

    private void addPropertyDescriptors(Class<?> c) {
        if (c == null) {
            return;
        }
        // Superclass fields are added first, so they lead the iteration order; a redeclared name
        // keeps its first position but takes the subclass field.
        addPropertyDescriptors(c.getSuperclass());
        for (Field field : c.getDeclaredFields()) {
            if (field.isAnnotationPresent(Property.class)) {
                propertyDescriptors.put(field.getName(), new PropertyDescriptor(type, field));
            }
        }
    }

    public Metadata.ConfigurationItemRoot getRoot() {
        return metadata.root();
    }

    /**
     * Null for NESTED types, which have no root node.
     */
    public String getRootName() {
        return metadata.root().getRootNodeName();
    }

    public boolean isVersioned() {
        return metadata.versioned();
    }

    public boolean isAssignableTo(Class<?> other) {
        return other.isAssignableFrom(clazz);
    }

    public boolean isAssignableTo(Type other) {
        return type.equals(other) || superTypes.contains(other);
    }

    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return propertyDescriptors.values();
    }

    /**
     * Null when the type has no property of that name.
     */
    public PropertyDescriptor getPropertyDescriptor(String name) {
        return propertyDescriptors.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance(String id) {
        try {
            // Needs a no-argument constructor that can be called; otherwise the reflective failure
            // becomes an IllegalStateException.
            ConfigurationItem item = (ConfigurationItem) clazz.getDeclaredConstructor().newInstance();
            item.setId(id);
            return (T) item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + type, e);
        }
    }
}
