/*
 * Collects repository operations in separate lists by kind, for RepositoryService.execute or
 * checkReferentialIntegrity to take in one go. Each queuing call appends in call order, so
 * repeated calls add up and nothing removes duplicates. The getters hand out the live lists. That
 * lets the executing code read them and fill the two actual-created and actual-updated lists,
 * which no method here adds to.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.Tuple;
import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes to the repository that are carried out together, in one session.
 */
public class ChangeSet {
    /**
     * All lists start empty and are never replaced, so the references the getters return stay
     * valid.
     */
    private final List<ConfigurationItem> createCis = new ArrayList<>();
    private final List<ConfigurationItem> updateCis = new ArrayList<>();
    private final List<ConfigurationItem> createOrUpdateCis = new ArrayList<>();
    private final List<ConfigurationItem> createOrUpdateActualCreatedCis = new ArrayList<>();
    private final List<ConfigurationItem> createOrUpdateActualUpdatedCis = new ArrayList<>();
    private final List<String> deleteCiIds = new ArrayList<>();
    /**
     * Tuples are (id, newId) here and for copies, and (id, newName) for renames.
     */
    private final List<Tuple<String, String>> moveCis = new ArrayList<>();
    private final List<Tuple<String, String>> renameCis = new ArrayList<>();
    private final List<Tuple<String, String>> copyCis = new ArrayList<>();
    private boolean disableVersionHistory;
    private SCMTraceabilityData scmTraceabilityData;

    public void create(List<? extends ConfigurationItem> cis) {
        // addAll copies the elements now, so later changes to the caller's list are not seen; a
        // null list throws.
        createCis.addAll(cis);
    }

    public void update(List<? extends ConfigurationItem> cis) {
        updateCis.addAll(cis);
    }

    public void createOrUpdate(List<? extends ConfigurationItem> cis) {
        createOrUpdateCis.addAll(cis);
    }

    /**
     * Takes (internal id, id) pairs and keeps the ids.
     */
    public void delete(List<Tuple<String, String>> cis) {
        // getB is the second element of each pair; an empty list adds nothing, a null one throws.
        cis.forEach(ci -> deleteCiIds.add(ci.getB()));
    }

    public void move(String id, String newId) {
        moveCis.add(new Tuple<>(id, newId));
    }

    public void rename(String id, String newName) {
        renameCis.add(new Tuple<>(id, newName));
    }

    public void copy(String id, String newId) {
        copyCis.add(new Tuple<>(id, newId));
    }

    public List<ConfigurationItem> getCreateCis() {
        // Live list, not a copy: adding to or clearing it changes the queued work.
        return createCis;
    }

    public List<ConfigurationItem> getUpdateCis() {
        return updateCis;
    }

    public List<ConfigurationItem> getCreateOrUpdateCis() {
        return createOrUpdateCis;
    }

    /**
     * Filled while the change set runs: the create-or-update CIs that did not exist yet.
     */
    public List<ConfigurationItem> getCreateOrUpdateActualCreatedCis() {
        return createOrUpdateActualCreatedCis;
    }

    public List<ConfigurationItem> getCreateOrUpdateActualUpdatedCis() {
        return createOrUpdateActualUpdatedCis;
    }

    public List<String> getDeleteCiIds() {
        return deleteCiIds;
    }

    public List<Tuple<String, String>> getMoveCis() {
        return moveCis;
    }

    public List<Tuple<String, String>> getRenameCis() {
        return renameCis;
    }

    public List<Tuple<String, String>> getCopyCis() {
        return copyCis;
    }

    public boolean isDisableVersionHistory() {
        return disableVersionHistory;
    }

    public void setSCMTraceabilityData(SCMTraceabilityData scmTraceabilityData) {
        this.scmTraceabilityData = scmTraceabilityData;
    }
}
