package com.torrotro.deployit.repository;

import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.function.Function;

/**
 * Converts string values to their stored form and back: an EncryptedStringValue is stored
 * encrypted, and an encrypted string is read as an EncryptedStringValue holding the plain text.
 */
public class StringValueConverter {
    private final PasswordEncrypter passwordEncrypter;

    public StringValueConverter(PasswordEncrypter passwordEncrypter) {
        this.passwordEncrypter = passwordEncrypter;
    }

    public static Function<StringValue, String> valueToString(PasswordEncrypter passwordEncrypter) {
        return new StringValueConverter(passwordEncrypter)::convert;
    }

    public static Function<String, StringValue> stringToValue(PasswordEncrypter passwordEncrypter) {
        return new StringValueConverter(passwordEncrypter)::convert;
    }

    public String convert(StringValue value) {
        return value instanceof EncryptedStringValue ? passwordEncrypter.ensureEncrypted(value.toString()) : value.toString();
    }

    public StringValue convert(String value) {
        return passwordEncrypter.isEncrypted(value) ? new EncryptedStringValue(passwordEncrypter.ensureDecrypted(value)) : new StringValue(value);
    }
}
