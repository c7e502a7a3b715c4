/*
 * Stores and retrieves configuration items in a JCR repository, running every repository call
 * inside a session supplied by `jcrTemplate.execute`. Reads turn an id into an absolute node path
 * and build the item through `NodeReader`. Listings run queries built by `SearchQueryBuilder` and
 * read the "ci" node of each result row. Each write builds a `ChangeSet`, runs it through
 * `JcrChangeSetExecutor` and then publishes an event on `EventBusHolder`, so no event is sent when
 * execution throws. `initializeLicenseValidator` must run after construction so the license
 * service can count items through this service.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.spi.event.CiCopiedEvent;
import com.torrotro.deployit.engine.spi.event.CiMovedEvent;
import com.torrotro.deployit.engine.spi.event.CiRenamedEvent;
import com.torrotro.deployit.engine.spi.event.CisCreatedEvent;
import com.torrotro.deployit.engine.spi.event.CisDeletedEvent;
import com.torrotro.deployit.engine.spi.event.CisUpdatedEvent;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrQueryTemplate;
import com.torrotro.deployit.jcr.JcrResult;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrTemplateHolder;
import com.torrotro.deployit.jcr.RuntimeRepositoryException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.deployit.util.Tuple;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;
import com.torrotro.xlplatform.repository.JcrLicenseCiCounterFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;
import javax.jcr.query.RowIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcrRepositoryService implements RepositoryService {

    private final JcrTemplate jcrTemplate;

    private final PasswordEncrypter passwordEncrypter;

    private LicenseService licenseService;

    /**
     * Passed as `useCache` to the internal reads in `delete`, `rename`, `move` and `copy`; when
     * false, each of those reads gets a fresh `NodeReaderContext`.
     */
    private boolean reuseNodeReaderContext = true;

    private static Logger logger = LoggerFactory.getLogger(JcrRepositoryService.class);

    public JcrRepositoryService(JcrTemplate jcrTemplate, PasswordEncrypter passwordEncrypter, LicenseService licenseService) {
        this.jcrTemplate = jcrTemplate;
        this.passwordEncrypter = passwordEncrypter;
        this.licenseService = licenseService;
        // The holder is not stored; it is built only for what its constructor does with the
        // template.
        new JcrTemplateHolder(jcrTemplate);
    }

    /**
     * Runs after construction. It hands the license service a counter factory that wraps this
     * service, so counting goes through this repository.
     */
    @PostConstruct
    public void initializeLicenseValidator() {
        licenseService.initialize(new JcrLicenseCiCounterFactory(this));
    }

    @Override
    public boolean exists(final String id) {
        logger.debug("Checking whether node [{}] exists.", id);
        // `itemExists` is true for both nodes and properties at the resolved path.
        return jcrTemplate.execute(session -> session.itemExists(PathHelper.getAbsolutePathFromId(id)));
    }

    @Override
    public <T extends ConfigurationItem> List<T> read(List<String> ids, int depth, boolean useCache, boolean decryptPasswords, boolean skipNotExistingCis) {
        // `failOnMissing` is the inverse of `skipNotExistingCis`. When skipping, a missing id
        // yields null and is filtered out, so the result can be shorter than `ids` but keeps their
        // order. The `useCache` and `decryptPasswords` arguments are not passed on.
        return ids.stream().map(id -> this.<T>_read(id, depth, null, useCache, !skipNotExistingCis)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean useCache, boolean decryptPasswords) {
        logger.debug("Reading node [{}] with depth {} and workdir {} (useCache={})", id, depth, workDir, useCache);
        Checks.checkNotNull(id, "id is null");
        return _read(id, depth, workDir, useCache, true);
    }

    /**
     * Resolves the id to an absolute path and checks the node within a single session. A missing
     * node either throws `NotFoundException` or returns null. `useCache` picks the
     * `NodeReader.read` overload without a context; otherwise a new `NodeReaderContext` is made
     * for this call only.
     */
    private <T extends ConfigurationItem> T _read(String id, int depth, WorkDir workDir, boolean useCache, boolean failOnMissing) {
        return jcrTemplate.execute(session -> {
            String absolutePathFromId = PathHelper.getAbsolutePathFromId(id);
            boolean exists = session.nodeExists(absolutePathFromId);
            if (failOnMissing && !exists) {
                throw new NotFoundException("Repository entity [%s] not found", id);
            }
            if (!exists) {
                return null;
            }
            Node node = session.getNode(absolutePathFromId);
            if (useCache) {
                return NodeReader.read(session, node, depth, workDir, passwordEncrypter);
            } else {
                return NodeReader.read(session, node, depth, workDir, new NodeReaderContext(), passwordEncrypter);
            }
        });
    }

    @Override
    public List<ConfigurationItemData> list(SearchParameters parameters) {
        Checks.checkNotNull(parameters, "parameters is null");
        logger.debug("Listing node IDs with parameters {}.", parameters);
        // The search parameters become a query template; `list(JcrQueryTemplate)` then forces
        // depth 0, so only ids and types are produced.
        JcrQueryTemplate queryTemplate = new SearchQueryBuilder(parameters).createTemplate();
        return list(queryTemplate);
    }

    @Override
    public long count(SearchParameters criteria) {
        return 0L;
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters) {
        Checks.checkNotNull(parameters, "parameters is null");
        logger.debug("Listing nodes with parameters {}.", parameters);
        JcrQueryTemplate queryTemplate = new SearchQueryBuilder(parameters).createTemplate();
        return listEntities(queryTemplate);
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters, int depth, boolean useCache) {
        // The depth is set on the template and later used by `getOrderedEntities` for every row;
        // `useCache` is not used.
        return listEntities(new SearchQueryBuilder(parameters).createTemplate().setDepth(depth));
    }

    public List<ConfigurationItemData> list(JcrQueryTemplate queryTemplate) {
        Checks.checkNotNull(queryTemplate, "queryTemplate is null");
        logger.debug("Listing node IDs with JCR query template {}.", queryTemplate);
        // This mutates the caller's template, which stays at depth 0 after the call.
        queryTemplate.setDepth(0);
        List<ConfigurationItemData> entities = query(queryTemplate, (JcrResult result) -> {
            try {
                // Queries must expose a selector named "ci". A row whose type is missing or not
                // registered returns null, and `query` drops it.
                Node node = result.getRow().getNode("ci");
                Type type = NodeReader.readType(node);
                if (type == null || !type.exists()) {
                    return null;
                }

                return new ConfigurationItemData(PathHelper.getIdFromAbsolutePath(node.getPath()), type);
            } catch (RepositoryException re){
                logger.error("Error while listing Configuration Item ids", re);
                // The checked exception is wrapped in an unchecked one so it can leave the lambda.
                throw new RuntimeRepositoryException(re, "Error while listing ConfigurationItem ids for '%s'", queryTemplate);
            }
        });

        // Each entry is rebuilt as a new `ConfigurationItemData` with the same id and type.
        return entities.stream()
                .map(ci -> new ConfigurationItemData(ci.getId(), ci.getType()))
                .collect(Collectors.toList());
    }

    protected <T extends ConfigurationItem> List<T> listEntities(JcrQueryTemplate queryTemplate) {
        Checks.checkNotNull(queryTemplate, "query is null");
        logger.debug("Listing nodes with JCR query template {}.", queryTemplate);
        return jcrTemplate.execute(session -> {
            Query query = queryTemplate.createQuery(session);
            QueryResult queryResult = query.execute();
            // Items are read to whatever depth the template carries.
            return getOrderedEntities(session, queryResult, queryTemplate.getDepth());
        });
    }

    /**
     * Runs the query in one session and applies the extractor to each row in order; extractors
     * that return null skip that row.
     */
    protected <T, R extends Result> List<T> query(JcrQueryTemplate queryTemplate, ResultSetExtractor<T, R> extractor) {
        Checks.checkNotNull(queryTemplate, "query is null");
        logger.debug("Querying with JCR query template {}.", queryTemplate);
        return jcrTemplate.execute(session -> {
            Query query = queryTemplate.createQuery(session);
            QueryResult queryResult = query.execute();

            List<T> items = new ArrayList<>();
            RowIterator iterator = queryResult.getRows();
            while (iterator.hasNext()) {
                // The cast is unchecked, so the extractor's `R` must accept a `JcrResult`.
                R result = (R) new JcrResult(iterator.nextRow());
                T t = extractor.extractData(result);
                if (t != null) {
                    items.add(t);
                }
            }
            return items;
        });
    }

    /**
     * Keeps the query's row order. Unlike `list`, it applies no type filter and adds every row,
     * reading with no workDir and with the cached-context overload.
     */
    private <T extends ConfigurationItem> List<T> getOrderedEntities(Session session, QueryResult queryResult, int depth) throws RepositoryException {
        List<T> items = new ArrayList<>();
        RowIterator iterator = queryResult.getRows();
        while (iterator.hasNext()) {
            Node node = iterator.nextRow().getNode("ci");
            T item = NodeReader.read(session, node, depth, null, passwordEncrypter);
            items.add(item);
        }
        return items;
    }

    @Override
    public <T extends ConfigurationItem> void create(T... cis) {
        // The varargs form carries no traceability data.
        createCis(Arrays.asList(cis), null);
    }

    @Override
    public <T extends ConfigurationItem> void createCis(List<T> entities, SCMTraceabilityData scmTraceabilityData) {
        ChangeSet changeset = new ChangeSet();
        changeset.create(entities);

        execute(changeset);
        // The event is sent only after `execute` returns, and it carries the items the change set
        // recorded as created.
        EventBusHolder.publish(new CisCreatedEvent(scmTraceabilityData, changeset.getCreateCis()));
    }

    @Override
    public <T extends ConfigurationItem> void update(T... cis) {
        updateCis(Arrays.asList(cis), null);
    }

    @Override
    public <T extends ConfigurationItem> void updateCis(List<T> entities, SCMTraceabilityData scmTraceabilityData) {
        ChangeSet changeset = new ChangeSet();
        changeset.update(entities);

        execute(changeset);
        EventBusHolder.publish(new CisUpdatedEvent(scmTraceabilityData, changeset.getUpdateCis()));
    }

    @Override
    public <T extends ConfigurationItem> void createOrUpdate(T... cis) {
        createOrUpdateCis(Arrays.asList(cis), null);
    }

    @Override
    public <T extends ConfigurationItem> void createOrUpdateCis(List<T> entities, SCMTraceabilityData scmTraceabilityData) {
        ChangeSet changeSet = new ChangeSet();
        changeSet.createOrUpdate(entities);
        // Only this path stores the traceability data on the change set itself, in addition to the
        // events.
        changeSet.setSCMTraceabilityData(scmTraceabilityData);

        execute(changeSet);

        // The executor decides per item whether it was created or updated, so two events are sent
        // and each gets its own copied list. Both are published even when one list is empty.
        EventBusHolder.publish(new CisCreatedEvent(scmTraceabilityData, new ArrayList<>(changeSet.getCreateOrUpdateActualCreatedCis())));
        EventBusHolder.publish(new CisUpdatedEvent(scmTraceabilityData, new ArrayList<>(changeSet.getCreateOrUpdateActualUpdatedCis())));
    }

    @Override
    public void delete(String... ids) {
        ChangeSet changeset = new ChangeSet();

        List<ConfigurationItem> cis = new ArrayList<>();
        for (String id : ids) {
            // Reads at depth 0 with `failOnMissing` false, so unknown ids are skipped silently and
            // left out of the deletion and the event.
            ConfigurationItem ci = _read(id, 0, null, reuseNodeReaderContext, false);
            if (ci != null) {
                cis.add(ci);
            }
        }
        // The change set identifies each deletion by the pair (internal id, id).
        changeset.delete(cis.stream().map(ci -> new Tuple<String, String>(ci.get$internalId(), ci.getId())).collect(Collectors.toList()));
        // Runs before execution; if it throws `ItemInUseException`, nothing is deleted and no
        // event is sent.
        checkReferentialIntegrity(changeset);
        execute(changeset);

        EventBusHolder.publish(new CisDeletedEvent(cis));
    }

    @Override
    public void rename(String id, String newName) {
        // The new name becomes a single path segment, so for example "web/app" is rejected.
        Checks.checkArgument(newName.indexOf('/') == -1, "New name [%s] should not contain a /", newName);
        // Reading first throws `NotFoundException` for an unknown id before any change. It also
        // gives the event the item as loaded from its original id.
        ConfigurationItem configurationItem = _read(id, 0, null, reuseNodeReaderContext, true);

        ChangeSet changeSet = new ChangeSet();
        changeSet.rename(id, newName);

        execute(changeSet);

        EventBusHolder.publish(new CiRenamedEvent(configurationItem, newName));
    }

    @Override
    public <T extends ConfigurationItem> void move(String id, String newId) {
        logger.debug("Moving node [{}] to [{}]", id, newId);
        // As in `rename`, the item is read before the move, so a missing id fails early and the
        // event gets the item from its old location.
        ConfigurationItem configurationItem = _read(id, 0, null, reuseNodeReaderContext, true);

        ChangeSet changeSet = new ChangeSet();
        changeSet.move(id, newId);

        execute(changeSet);
        EventBusHolder.publish(new CiMovedEvent(configurationItem, newId));
    }

    @Override
    public void copy(final String id, final String newId) {
        final ChangeSet changeSet = new ChangeSet();
        changeSet.copy(id, newId);
        execute(changeSet);

        // The source is read only after the copy has executed, at depth 0. The event pairs that
        // source item with the new id.
        ConfigurationItem configurationItem = _read(id, 0, null, reuseNodeReaderContext, true);

        EventBusHolder.publish(new CiCopiedEvent(configurationItem, newId));
    }

    protected void checkMoveAllowed(Type type) {
        // no-op
    }

    protected void checkCopyAllowed(Session session, String toBeCopied, String newId) throws RepositoryException {
        // no-op
    }

    /**
     * Reads the "$configuration.item.type" string property of the node and resolves it with
     * `Type.valueOf`; a missing node makes `getNode` throw.
     */
    static Type readType(Session session, String id) throws RepositoryException {
        return Type.valueOf(session.getNode(PathHelper.getAbsolutePathFromId(id)).getProperty("$configuration.item.type").getString());
    }

    /**
     * Returns everything before the last '/'. For example, "Infrastructure/host/app" gives
     * "Infrastructure/host", while an id without a slash, such as "Infrastructure", is returned
     * unchanged.
     */
    static String extractParentId(String id) {
        int lastSlash = id.lastIndexOf('/');
        if (lastSlash != -1) {
            return id.substring(0, lastSlash);
        }
        return id;
    }

    @Override
    public void execute(ChangeSet changeset) {
        // Uses a `NullProgressLogger` when the caller supplies no progress logger.
        execute(changeset, new NullProgressLogger());
    }

    public void execute(ChangeSet changeset, ProgressLogger progressLogger) {
        // The executor receives this service, the password encrypter and the license service, and
        // runs as a single template callback.
        jcrTemplate.execute(new JcrChangeSetExecutor(this, changeset, passwordEncrypter, licenseService, progressLogger));
    }

    @Override
    public void checkReferentialIntegrity(ChangeSet changeSet) throws ItemInUseException, ItemAlreadyExistsException {
        // Checks the change set in its own template callback, separate from the later `execute`.
        jcrTemplate.execute(new JcrReferentialIntegrityChecker(this, changeSet, passwordEncrypter, licenseService));
    }

    /**
     * Affects only reads made after the call, in `delete`, `rename`, `move` and `copy`.
     */
    public void setReuseNodeReaderContext(boolean reuseNodeReaderContext) {
        this.reuseNodeReaderContext = reuseNodeReaderContext;
    }

}
