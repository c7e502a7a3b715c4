/*
 * DeployitException; with parameters the message is a String.format pattern, otherwise it is used
 * unchanged.
 */
package com.torrotro.deployit.exception;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

public class UnknownRevisionException extends DeployitException {
    public UnknownRevisionException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }
}
