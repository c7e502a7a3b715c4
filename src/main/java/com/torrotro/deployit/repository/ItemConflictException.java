/*
 * Exception whose message template and parameters pass unchanged to DeployitException.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

public class ItemConflictException extends DeployitException {
    public ItemConflictException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }
}
