/*
 * Thrown by checkReferentialIntegrity when a change set would create a CI that already exists.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

public class ItemAlreadyExistsException extends DeployitException {
    public ItemAlreadyExistsException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }
}
