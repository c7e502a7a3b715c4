/*
 * Declares listing a CI's revisions, reading a CI as of a revision name or a label, and attaching
 * a label to a named revision.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/**
 * The revisions of versioned configuration items.
 */
public interface HistoryService {

    List<ConfigurationItemRevision> getVersionRevisions(String id);

    <T extends ConfigurationItem> T readRevision(String id, String revisionName);

    <T extends ConfigurationItem> T readRevisionByLabel(String id, String label);

    void labelRevision(String id, String revisionName, String label);
}
