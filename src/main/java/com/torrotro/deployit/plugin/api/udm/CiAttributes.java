/*
 * Carries a configuration item's creation and modification details in final fields set once by the
 * constructor.
 */
package com.torrotro.deployit.plugin.api.udm;

import org.joda.time.DateTime;

/**
 * Who created and last modified a CI, and when.
 */
public class CiAttributes {
    private final String createdBy;
    private final DateTime createdAt;
    private final String lastModifiedBy;
    private final DateTime lastModifiedAt;
    /**
     * A boxed Integer, so it can be null when there is no such id.
     */
    private final Integer scmTraceabilityDataId;

    public CiAttributes(String createdBy, DateTime createdAt, String lastModifiedBy, DateTime lastModifiedAt, Integer scmTraceabilityDataId) {
        this.createdBy = createdBy;
        this.createdAt = createdAt;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedAt = lastModifiedAt;
        this.scmTraceabilityDataId = scmTraceabilityDataId;
    }
}
