/*
 * Event holding a configuration item and the new name it was given; both fields are fixed at
 * construction and may be null.
 */
package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public class CiRenamedEvent {
    private final ConfigurationItem ci;
    private final String newName;

    public CiRenamedEvent(ConfigurationItem ci, String newName) {
        this.ci = ci;
        this.newName = newName;
    }

    public ConfigurationItem getCi() {
        return ci;
    }

    public String getNewName() {
        return newName;
    }
}
