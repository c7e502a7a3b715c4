package com.torrotro.deployit.exception;

/**
 * An IOException where no checked exception may be thrown.
 */
public class RuntimeIOException extends RuntimeException {
    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
