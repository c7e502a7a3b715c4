/*
 * Reads one @Property field once, decides its PropertyKind from the field's Java type and, for CI
 * kinds, the referenced type, then gives reflective get and set on items. set converts string
 * input for the scalar kinds through convert, so stored text can be written back into typed
 * fields; other values go to the field unchanged.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes one property of a configuration item type: a field annotated with @Property, whose
 * Java type gives the kind.
 */
public class PropertyDescriptor {
    private final Field field;
    private final Property property;
    private final String fqn;
    private final PropertyKind kind;
    private Type referencedType;

    PropertyDescriptor(Type owner, Field field) {
        this.field = field;
        this.property = field.getAnnotation(Property.class);
        // fqn is set before kindOf runs so that its error message can name the property.
        this.fqn = owner + "." + field.getName();
        this.kind = kindOf(field.getType());
        // Lets get and set reach private fields.
        field.setAccessible(true);
    }

    private PropertyKind kindOf(Class<?> type) {
        if (type == String.class) return PropertyKind.STRING;
        if (type == boolean.class || type == Boolean.class) return PropertyKind.BOOLEAN;
        if (type == int.class || type == Integer.class) return PropertyKind.INTEGER;
        if (type.isEnum()) return PropertyKind.ENUM;
        if (type == Date.class) return PropertyKind.DATE;
        // Checked before the collection kinds; a field typed as a CI class or interface gives CI
        // and records that type.
        if (ConfigurationItem.class.isAssignableFrom(type)) {
            referencedType = Type.valueOf(type);
            return PropertyKind.CI;
        }
        // Both type arguments must be String; a raw Map has none, typeArgument gives null, and the
        // field is refused.
        if (type == Map.class && typeArgument(1) == String.class && typeArgument(0) == String.class) {
            return PropertyKind.MAP_STRING_STRING;
        }
        if (type == Set.class || type == List.class) {
            java.lang.reflect.Type element = typeArgument(0);
            if (element == String.class) {
                return type == Set.class ? PropertyKind.SET_OF_STRING : PropertyKind.LIST_OF_STRING;
            }
            // Example: List<Host>, with Host a configuration item class, gives LIST_OF_CI and
            // Host's Type as the referenced type. Any other element type falls through to the
            // exception.
            if (element instanceof Class && ConfigurationItem.class.isAssignableFrom((Class<?>) element)) {
                referencedType = Type.valueOf((Class<?>) element);
                return type == Set.class ? PropertyKind.SET_OF_CI : PropertyKind.LIST_OF_CI;
            }
        }
        throw new IllegalArgumentException("Property " + fqn + " has an unsupported type " + field.getGenericType());
    }

    /**
     * Returns null when the field's declared type has no type arguments.
     */
    private java.lang.reflect.Type typeArgument(int index) {
        java.lang.reflect.Type generic = field.getGenericType();
        return generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[index] : null;
    }

    public String getName() {
        return field.getName();
    }

    public String getFqn() {
        return fqn;
    }

    public PropertyKind getKind() {
        return kind;
    }

    public List<String> getAliases() {
        return Arrays.asList(property.aliases());
    }

    public boolean isAsContainment() {
        return property.asContainment();
    }

    public boolean isPassword() {
        return property.password();
    }

    public boolean isTransient() {
        return property.isTransient();
    }

    /**
     * The type of the CI, or of the CIs in the set or list; null for the other kinds.
     */
    public Type getReferencedType() {
        return referencedType;
    }

    public Object get(ConfigurationItem item) {
        try {
            return field.get(item);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read property " + fqn, e);
        }
    }

    /**
     * A string given for a boolean, integer or enum property is its stored form and is converted;
     * one that does not convert is refused.
     */
    public void set(ConfigurationItem item, Object value) {
        try {
            // A non-string value of the wrong Java type makes Field.set throw
            // IllegalArgumentException, which is not caught here.
            field.set(item, value instanceof String ? convert((String) value) : value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot set property " + fqn, e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(String value) {
        try {
            switch (kind) {
                case BOOLEAN:
                    // Boolean.valueOf alone would read any text other than true as false, so other
                    // text is refused first: TRUE gives true, yes is refused.
                    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                        throw new IllegalArgumentException(value);
                    }
                    return Boolean.valueOf(value);
                case INTEGER:
                    // NumberFormatException is an IllegalArgumentException, so text such as 12a
                    // lands in the catch below.
                    return Integer.valueOf(value);
                case ENUM:
                    // Enum names must match exactly, case included.
                    return Enum.valueOf((Class<Enum>) field.getType(), value);
                default:
                    // For the other kinds the string is stored as it is.
                    return value;
            }
        } catch (IllegalArgumentException e) {
            throw new IncorrectArgumentException("Value [%s] is not valid for property %s of kind %s", value, fqn, kind);
        }
    }

    @Override
    public String toString() {
        return fqn;
    }
}
