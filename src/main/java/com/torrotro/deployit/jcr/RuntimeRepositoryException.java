/*
 * Unchecked wrapper for JCR RepositoryException failures, with an optional cause and a formatted
 * message.
 */
package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;

public class RuntimeRepositoryException extends RuntimeException {
    public RuntimeRepositoryException(String message) {
        super(message);
    }

    public RuntimeRepositoryException(String message, RepositoryException cause) {
        super(message, cause);
    }


    /**
     * The message comes from String.format, so the format specifiers must match the arguments
     * given.
     */
    public RuntimeRepositoryException(RepositoryException cause, String messageFormat, Object... args) {
        super(String.format(messageFormat, args), cause);
    }
}
