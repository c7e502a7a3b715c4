package com.torrotro.xlplatform.synthetic;

/**
 * The name of a configuration item type, as written in a type definition.
 */
public class TypeName {

    private final String name;

    public TypeName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
