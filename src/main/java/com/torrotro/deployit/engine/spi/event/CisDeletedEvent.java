/*
 * Event listing deleted configuration items; the list is kept as passed, without a copy.
 */
package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public class CisDeletedEvent {
    private final List<ConfigurationItem> cis;

    public CisDeletedEvent(List<ConfigurationItem> cis) {
        this.cis = cis;
    }

    public List<ConfigurationItem> getCis() {
        return cis;
    }
}
