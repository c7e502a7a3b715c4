package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

/**
 * A configuration item cannot be deleted because another one still refers to it.
 */
public class ItemInUseException extends DeployitException {
    public ItemInUseException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }

    public ItemInUseException(Throwable cause, String messageTemplate, Object... params) {
        super(cause, messageTemplate, params);
    }
}
