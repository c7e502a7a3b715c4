/*
 * Event holding a configuration item and the id it has after the move; both are set once and not
 * checked for null.
 */
package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public class CiMovedEvent {
    private final ConfigurationItem ci;
    private final String newId;

    public CiMovedEvent(ConfigurationItem ci, String newId) {
        this.ci = ci;
        this.newId = newId;
    }

    public ConfigurationItem getCi() {
        return ci;
    }

    public String getNewId() {
        return newId;
    }
}
