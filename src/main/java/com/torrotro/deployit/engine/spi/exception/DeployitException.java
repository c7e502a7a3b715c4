package com.torrotro.deployit.engine.spi.exception;

/**
 * The base of the product's runtime exceptions; a message with parameters is a String.format
 * pattern.
 */
public class DeployitException extends RuntimeException {

    public DeployitException(String messageTemplate, Object... params) {
        super(format(messageTemplate, params));
    }

    public DeployitException(Throwable cause, String messageTemplate, Object... params) {
        super(format(messageTemplate, params), cause);
    }

    private static String format(String messageTemplate, Object... params) {
        return params.length == 0 ? messageTemplate : String.format(messageTemplate, params);
    }
}
