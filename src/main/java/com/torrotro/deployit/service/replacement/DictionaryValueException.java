package com.torrotro.deployit.service.replacement;

/**
 * A dictionary value could not be put in place of its placeholders.
 */
public class DictionaryValueException extends Exception {

    public DictionaryValueException(Throwable cause, String messageFormat, Object... args) {
        super(String.format(messageFormat, args), cause);
    }
}
