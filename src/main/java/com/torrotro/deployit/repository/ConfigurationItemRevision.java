package com.torrotro.deployit.repository;

import java.util.Calendar;

/**
 * One revision of a configuration item: its name, when it was made and by whom.
 */
public class ConfigurationItemRevision {
    private final String revisionName;
    private final Calendar createdAt;
    private final String username;

    public ConfigurationItemRevision(String revisionName, Calendar createdAt, String username) {
        this.revisionName = revisionName;
        this.createdAt = createdAt;
        this.username = username;
    }

    public String getRevisionName() {
        return revisionName;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public String getUsername() {
        return username;
    }
}
