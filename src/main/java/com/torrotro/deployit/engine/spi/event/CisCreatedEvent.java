/*
 * Event for created configuration items, carrying their SCM traceability data alongside. The list
 * is stored as passed, not copied, so later changes by whoever holds it show through getCis.
 */
package com.torrotro.deployit.engine.spi.event;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;

import java.util.List;

public class CisCreatedEvent {
    private final SCMTraceabilityData scmTraceabilityData;
    private final List<ConfigurationItem> cis;

    public CisCreatedEvent(SCMTraceabilityData scmTraceabilityData, List<ConfigurationItem> cis) {
        this.scmTraceabilityData = scmTraceabilityData;
        this.cis = cis;
    }

    public SCMTraceabilityData getScmTraceabilityData() {
        return scmTraceabilityData;
    }

    public List<ConfigurationItem> getCis() {
        return cis;
    }
}
