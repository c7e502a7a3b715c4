package com.torrotro.deployit.core;

import java.util.Objects;

/**
 * A string property value; see {@link EncryptedStringValue} for one that must stay secret.
 */
public class StringValue {

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Equal when the strings are, so a set of values holds each string once.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof StringValue && Objects.equals(value, ((StringValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
