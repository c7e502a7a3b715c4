/*
 * DeployitException whose template is passed to String.format only when parameters are given.
 */
package com.torrotro.deployit.exception;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

public class NotFoundException extends DeployitException {
    public NotFoundException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }
}
