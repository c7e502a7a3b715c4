/*
 * Keeps one static, process-wide map from Type to Descriptor, through which Type and the
 * configuration item classes look up descriptors.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * The descriptors of all known types, filled by LocalBooter.
 */
public class DescriptorRegistry {
    private static final Map<Type, Descriptor> descriptors = new ConcurrentHashMap<>();

    public static void register(Descriptor descriptor) {
        // Registering a type again replaces its earlier descriptor.
        descriptors.put(descriptor.type, descriptor);
    }

    public static boolean exists(Type type) {
        return descriptors.containsKey(type);
    }

    public static Descriptor getDescriptor(Type type) {
        Descriptor descriptor = descriptors.get(type);
        // Unlike exists, this refuses an unknown type rather than returning null.
        checkArgument(descriptor != null, "Unknown configuration item type [%s]", type);
        return descriptor;
    }

    public static Descriptor getDescriptor(String prefixedName) {
        return getDescriptor(Type.valueOf(prefixedName));
    }

    /**
     * The known types that extend or implement the given one, which itself is not included.
     */
    public static Collection<Type> getSubtypes(Type superType) {
        // A linear scan; since superTypes holds all prefixed ancestors, indirect subtypes are
        // included too. The order follows the map and is not fixed.
        return descriptors.values().stream()
                .filter(descriptor -> descriptor.superTypes.contains(superType))
                .map(descriptor -> descriptor.type)
                .collect(Collectors.toList());
    }
}
