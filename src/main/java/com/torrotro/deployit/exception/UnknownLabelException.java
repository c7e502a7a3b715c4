/*
 * DeployitException; without parameters the message is kept exactly as written, percent signs
 * included.
 */
package com.torrotro.deployit.exception;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

public class UnknownLabelException extends DeployitException {
    public UnknownLabelException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }
}
