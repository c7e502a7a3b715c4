package com.torrotro.deployit.core;

/**
 * A string value that holds a secret, such as a password.
 */
public class EncryptedStringValue extends StringValue {

    public EncryptedStringValue(String value) {
        super(value);
    }
}
