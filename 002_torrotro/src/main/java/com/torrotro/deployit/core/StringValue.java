package com.torrotro.deployit.core;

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
}
