package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;

import java.util.List;

/**
 * Reads, searches and changes the configuration items in the repository.
 */
public interface RepositoryService {

    boolean exists(String id);

    /**
     * Reads with the cache, at full depth, without a work directory.
     */
    default <T extends ConfigurationItem> T read(String id) {
        return read(id, true);
    }

    default <T extends ConfigurationItem> T read(String id, boolean useCache) {
        return read(id, Integer.MAX_VALUE, null, useCache, true);
    }

    <T extends ConfigurationItem> List<T> read(List<String> ids, int depth, boolean useCache, boolean decryptPasswords, boolean skipNotExistingCis);

    <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache, boolean decryptPasswords);

    List<ConfigurationItemData> list(SearchParameters parameters);

    long count(SearchParameters criteria);

    <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters);

    <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters, int depth, boolean useCache);

    <T extends ConfigurationItem> void create(T... cis);

    <T extends ConfigurationItem> void createCis(List<T> entities, SCMTraceabilityData scmTraceabilityData);

    <T extends ConfigurationItem> void update(T... cis);

    <T extends ConfigurationItem> void updateCis(List<T> entities, SCMTraceabilityData scmTraceabilityData);

    <T extends ConfigurationItem> void createOrUpdate(T... cis);

    <T extends ConfigurationItem> void createOrUpdateCis(List<T> entities, SCMTraceabilityData scmTraceabilityData);

    void delete(String... ids);

    /**
     * Gives the CI a new last id segment; newName holds no "/".
     */
    void rename(String id, String newName);

    <T extends ConfigurationItem> void move(String id, String newId);

    void copy(String id, String newId);

    void execute(ChangeSet changeset);

    /**
     * Fails when the change set would create an existing CI or delete one that stays referenced;
     * the repository is left as it was.
     */
    void checkReferentialIntegrity(ChangeSet changeSet) throws ItemInUseException, ItemAlreadyExistsException;
}
