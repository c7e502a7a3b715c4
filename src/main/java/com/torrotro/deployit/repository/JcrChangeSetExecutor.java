/*
 * Applies one ChangeSet to a JCR session in a fixed order: it optionally checkpoints versionable
 * nodes, then creates, creates-or-updates, updates, moves, renames, copies and deletes nodes, and
 * finally saves the session and prunes the version histories of deleted nodes. License counts for
 * created and removed items go into a license transaction that is rolled back on a dry run or on
 * any exception. Every step runs against the same unsaved session, so nothing is persisted until
 * the single save at the end. Version histories are collected before nodes are removed, because
 * they are found through the nodes' paths.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.booter.local.CiRoots;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.io.ArtifactFileUtils;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.RuntimeRepositoryException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.repository.internal.Root;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.deployit.util.Tuple;
import com.torrotro.license.service.LicenseService;
import com.torrotro.license.service.LicenseTransaction;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

import scala.collection.Seq;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.jcr.JcrUtils.countMatches;
import static com.torrotro.deployit.repository.JcrRepositoryService.readType;
import static com.torrotro.xlplatform.utils.Strings.mkString;
import static scala.collection.JavaConversions.asScalaBuffer;

/**
 * Single-use callback that runs one change set. It also writes back into that change set: the
 * create and delete lists are sorted in place, and the create-or-update split is recorded on it.
 */
class JcrChangeSetExecutor implements JcrCallback<Object> {
    private final JcrRepositoryService jcrRepositoryService;
    private final ChangeSet changeset;
    private final PasswordEncrypter passwordEncrypter;
    /**
     * Not null-checked here, but execute starts a transaction on it unconditionally, so it must be
     * non-null for any execution.
     */
    private final LicenseService licenseService;
    /**
     * Receives user-facing progress messages. saveSession always logs through it, so it must be
     * non-null for any non-dry run.
     */
    private final ProgressLogger progressLogger;

    JcrChangeSetExecutor(JcrRepositoryService jcrRepositoryService, ChangeSet changeset, PasswordEncrypter passwordEncrypter, LicenseService licenseService, ProgressLogger progressLogger) {
        this.jcrRepositoryService = checkNotNull(jcrRepositoryService, "jcrRepositoryService");
        this.changeset = checkNotNull(changeset, "changeset");
        this.passwordEncrypter = checkNotNull(passwordEncrypter, "passwordencrypter");
        this.licenseService = licenseService;
        this.progressLogger = progressLogger;
    }

    /**
     * Callback entry point. It always performs a real run and has no result to return.
     */
    @Override
    public Object doInJcr(Session session) throws RepositoryException {
        execute(session, false);
        return null;
    }

    /**
     * The order of steps is deliberate: checkpoints are taken before any change so the saved
     * versions hold the pre-change state, and deletes come last so the other steps still see the
     * nodes. On a dry run every change is still applied to the session but never saved.
     */
    void execute(Session session, boolean dryRun) throws RepositoryException {
        // The transaction is started before anything else so that every exit path below can roll
        // it back.
        LicenseTransaction licenseTransaction = this.licenseService.startTransaction();
        try {
            if (dryRun) {
                logger.debug("Not saving JCR checkpoints in dry run");
            } else if (changeset.isDisableVersionHistory()) {
                logger.debug("Not saving JCR checkpoints because version history has been disabled");
            } else {
                checkpointNodes(changeset, session);
            }

            // Creates run before create-or-update, so a CI that appears in both lists is treated
            // as existing by the second step and lands in the "actual updated" list.
            createEntities(changeset, session, licenseTransaction);
            createOrUpdateEntities(changeset, session, licenseTransaction);
            updateEntities(changeset, session);
            // Moves run before renames, so a rename's old id must name the node at its post-move
            // location.
            moveEntities(changeset.getMoveCis(), session);
            renameEntities(changeset.getRenameCis(), session);
            copyEntities(changeset.getCopyCis(), session, licenseTransaction);

            // The map returned here is pruned only after the save succeeds, so a failed save
            // leaves every version history untouched.
            final SortedMap<String, VersionHistory> versionHistories = deleteEntities(changeset.getDeleteCiIds(), session, licenseTransaction);
            if (dryRun) {
                logger.debug("Not committing JCR session and not removing JCR version histories in dry run");
                // On a dry run the license counts registered by the steps above are discarded.
                this.licenseService.rollbackTransaction(licenseTransaction);
            } else {
                saveSession(session);
                removeVersionHistories(versionHistories);
            }
        } catch (ReferentialIntegrityException exc) {
            this.licenseService.rollbackTransaction(licenseTransaction);
            throw new ItemInUseException(exc, "Cannot delete configuration items [%s] because one of the configuration items, or one of their children, is still being referenced", mkString(changeset.getDeleteCiIds(), ","));
        } catch (Exception e) {
            this.licenseService.rollbackTransaction(licenseTransaction);
            throw e;
        }
    }

    /**
     * Collects the nodes whose current state should be versioned before the change: existing
     * versioned create-or-update CIs, all versioned update CIs, and every node in the subtree of
     * each delete id.
     */
    private void checkpointNodes(ChangeSet changeset, Session session) throws RepositoryException {
        logger.debug("Saving JCR checkpoints");
        if (hasUpdatesOrDeletes(changeset)) progressLogger.log("Updating version history of CIs");

        // Stream predicates cannot throw checked exceptions, so repository errors are wrapped in
        // an unchecked exception, which execute still catches.
        final Predicate<ConfigurationItem> ciExists = ci -> {
            try {
                return session.nodeExists(PathHelper.getAbsolutePathFromId(ci.getId()));
            } catch (RepositoryException e) {
                throw new RuntimeRepositoryException(e.getMessage(), e);
            }
        };
        final Predicate<ConfigurationItem> ciIsVersioned = ci -> ci.getType().getDescriptor().isVersioned();

        // Create-or-update CIs without a node will be created, so only those that already exist
        // have a state worth checkpointing.
        final Stream<ConfigurationItem> updateCisFromCreateOrUpdate = changeset.getCreateOrUpdateCis().stream()
                .filter(ciIsVersioned).filter(ciExists);
        // Update CIs are not existence-checked here; a missing node makes getNode fail inside the
        // lambda, and that failure surfaces as a RuntimeRepositoryException.
        final Stream<ConfigurationItem> updateCis = changeset.getUpdateCis().stream()
                .filter(ciIsVersioned);

        Stream.concat(updateCisFromCreateOrUpdate, updateCis)
                .forEach(ci -> {
                    try {
                        checkpoint(session.getNode(PathHelper.getAbsolutePathFromId(ci.getId())), session);
                    } catch (RepositoryException e) {
                        throw new RuntimeRepositoryException("Cannot checkpoint node", e);
                    }
                });

        // Delete ids with no node are skipped, matching retrieveNodesToBeDeleted, which also
        // ignores them.
        for (String id : changeset.getDeleteCiIds()) {
            if (session.nodeExists(PathHelper.getAbsolutePathFromId(id))) {
                Node node = session.getNode(PathHelper.getAbsolutePathFromId(id));
                deepCheckpoint(node, session);
            }
        }
    }

    /**
     * Only decides whether to print the progress message. Create-or-update CIs count because any
     * of them may turn out to be an update.
     */
    private boolean hasUpdatesOrDeletes(ChangeSet changeset) {
        return !changeset.getUpdateCis().isEmpty() || !changeset.getDeleteCiIds().isEmpty() || !changeset.getCreateOrUpdateCis().isEmpty();
    }

    /**
     * Pre-order walk: the node is checkpointed before its children, recursing over the whole
     * subtree.
     */
    private void deepCheckpoint(Node node, Session session) throws RepositoryException {
        checkpoint(node, session);
        for (NodeIterator nodes = node.getNodes(); nodes.hasNext(); ) {
            Node n = nodes.nextNode();
            deepCheckpoint(n, session);
        }
    }

    /**
     * A JCR checkpoint checks the node in, creating a new version, and checks it out again, so it
     * stays writable for the changes that follow. Nodes without the versionable mixin are left
     * alone.
     */
    private void checkpoint(Node node, Session session) throws RepositoryException {
        if (node.isNodeType("{http://www.jcp.org/jcr/mix/1.0}versionable")) {
            logger.debug("Checkpointing node [{}]", PathHelper.getIdFromAbsolutePath(node.getPath()));
            VersionManager versionManager = session.getWorkspace().getVersionManager();
            versionManager.checkpoint(node.getPath());
        }
    }

    private void createEntities(ChangeSet changeset, Session session, LicenseTransaction licenseTransaction) throws RepositoryException {
        List<ConfigurationItem> createCis = changeset.getCreateCis();
        if (createCis.isEmpty() == false) {
            logger.debug("Creating nodes...");
        }
        createNodes(createCis, session, licenseTransaction);
    }

    private void updateEntities(ChangeSet changeset, Session session) throws RepositoryException {
        List<ConfigurationItem> updateCis = changeset.getUpdateCis();
        if (updateCis.isEmpty() == false) {
            logger.debug("Updating nodes...");
        }
        updateNodes(updateCis, session);
    }

    /**
     * Each CI is assigned to create or update by whether its node exists at this moment. Both
     * lists are recorded on the change set so callers can see which action was taken.
     */
    private void createOrUpdateEntities(ChangeSet changeset, Session session, LicenseTransaction licenseTransaction) throws RepositoryException {
        List<ConfigurationItem> createOrUpdateCis = changeset.getCreateOrUpdateCis();
        if (createOrUpdateCis.isEmpty() == false) {
            logger.debug("Creating or updating nodes...");
        }
        List<ConfigurationItem> toBeCreated = new ArrayList<>();
        List<ConfigurationItem> toBeUpdated = new ArrayList<>();
        for (ConfigurationItem createOrUpdateCi : createOrUpdateCis) {
            if (!session.nodeExists(PathHelper.getAbsolutePathFromId(createOrUpdateCi.getId()))) {
                toBeCreated.add(createOrUpdateCi);
            } else {
                toBeUpdated.add(createOrUpdateCi);
            }
        }
        changeset.getCreateOrUpdateActualCreatedCis().addAll(toBeCreated);
        changeset.getCreateOrUpdateActualUpdatedCis().addAll(toBeUpdated);

        createNodes(toBeCreated, session, licenseTransaction);
        updateNodes(toBeUpdated, session);
    }

    /**
     * Returns nodes in the same order as the input, which updateNodes relies on to pair each CI
     * with its node by index. A missing node fails the whole call with NotFoundException.
     */
    private List<Node> retrieveNodes(Iterable<ConfigurationItem> cis, Session session) throws RepositoryException {
        List<Node> nodes = new ArrayList<>();
        for (ConfigurationItem ci : cis) {
            Checks.checkNotNull(ci, "ci is null");
            try {
                Node node = session.getNode(PathHelper.getAbsolutePathFromId(ci.getId()));
                nodes.add(node);
            } catch (PathNotFoundException exc) {
                throw new NotFoundException("Repository entity [%s] not found", ci.getId());
            }
        }
        return nodes;
    }

    /**
     * Sorting by depth puts parents before children; for example, "Infrastructure/a" (one slash)
     * is created before "Infrastructure/a/b" (two). The sort is stable and modifies the caller's
     * list. Every node in the batch is created with its basic data before any full write begins.
     */
    private void createNodes(List<ConfigurationItem> createCis, Session session, LicenseTransaction licenseTransaction) throws RepositoryException {
        verifyEntitiesMeetCreationPreconditions(createCis);
        Collections.sort(createCis, new SortHierarchyComparator());
        // License counts are registered for the whole batch before any node is created.
        licenseService.getCounter().registerCisCreation(asScalaBuffer(createCis), licenseTransaction);
        List<NodeWriter> writers = new ArrayList<>();
        for (ConfigurationItem entity : createCis) {
            progressLogger.log("Creating %s of type %s", entity.getId(), entity.getType());
            Node node = createNode(entity, session);
            NodeWriter nodeWriter = new NodeWriter(session, entity, node, passwordEncrypter);
            nodeWriter.writeBasics();
            writers.add(nodeWriter);
        }
        for (NodeWriter writer : writers) {
            writer.write();
        }
    }

    /**
     * The CI id is used as a path relative to the root node, so its parent must already exist. The
     * path and type rules are checked first.
     */
    private Node createNode(ConfigurationItem entity, Session session) throws RepositoryException {
        validateNodeStoredInCorrectPath(entity.getId(), entity.getType(), session);

        logger.debug("Creating node [{}]", entity.getId());
        Node node = session.getRootNode().addNode(entity.getId());
        // A same-name-sibling index above 1 means a node with this name already existed. The new
        // sibling is removed again before failing, so it does not stay in the session.
        int index = node.getIndex();
        if (index != 1) {
            node.remove();
            throw new ItemAlreadyExistsException("A Configuration Item with ID [%s] already exists.", entity.getId());
        } else {
            setMixins(entity, node);
        }
        return node;
    }

    /**
     * Every node is resolved before any write, so one missing id fails the list before any node in
     * it is updated.
     */
    private void updateNodes(List<ConfigurationItem> updateCis, Session session) throws RepositoryException {
        final List<Node> nodes = retrieveNodes(updateCis, session);
        for (int i = 0; i < updateCis.size(); i++) {
            updateNode(updateCis.get(i), nodes.get(i), session);
        }
    }

    private void updateNode(ConfigurationItem entity, Node node, Session session) throws RepositoryException {
        logger.debug("Updating node [{}]", entity.getId());
        progressLogger.log("Updating %s of type %s", entity.getId(), entity.getType());
        new NodeWriter(session, entity, node, passwordEncrypter).write();
    }

    /**
     * Ids are sorted deepest first, and the caller's list is sorted in place: "A/b/c" is removed
     * before "A/b". Removing a parent would also remove its subtree and leave a deeper node
     * already gone when its turn came. Version histories for all nodes and their descendants are
     * gathered before any removal.
     */
    private SortedMap<String, VersionHistory> deleteEntities(final List<String> entityIds, Session session, LicenseTransaction licenseTransaction) throws RepositoryException {
        entityIds.sort(new SortEntityIdsHierarchyComparator().reversed());
        final List<Node> nodes = retrieveNodesToBeDeleted(entityIds, session);
        SortedMap<String, VersionHistory> versionHistories = new TreeMap<>();
        for (Node node : nodes) {
            retrieveVersionHistories(node, session, versionHistories);
        }
        for (Node node : nodes) {
            logger.debug("Deleting node [{}]", PathHelper.getIdFromAbsolutePath(node.getPath()));
            progressLogger.log("Deleting %s", PathHelper.getIdFromAbsolutePath(node.getPath()));
            // The parent's containment list is cleaned before the removal, while the node's path
            // and type can still be read.
            removeParentListCiReferences(node, session);
            // The type is read before remove because the node cannot be queried afterwards, and
            // the license counter needs it.
            Type type = NodeUtils.typeOf(node);
            node.remove();
            licenseService.getCounter().registerTypeRemoval(type, licenseTransaction);
        }
        return versionHistories;
    }

    /**
     * When the parent's type declares a containment list property for this node's type, that
     * property is rewritten without the entry that points at this node. If there is no such
     * property, the parent is left as is. The remaining entries are rebuilt as new reference
     * values from the nodes they resolve to.
     */
    private void removeParentListCiReferences(final Node node, final Session session) throws RepositoryException {
        final Node parent = node.getParent();
        final Type t = NodeUtils.typeOf(parent);
        final PropertyDescriptor containmentListProperty = NodeUtils.findContainmentListProperty(t, NodeUtils.typeOf(node));
        if (containmentListProperty == null) {
            return;
        }

        final Property property = parent.getProperty(containmentListProperty.getName());
        final Value[] values = property.getValues();
        final List<Value> newValues = new ArrayList<>();

        for (final Value value : values) {
            final Node referencedCiNode = NodeUtils.getReferencedCiNode(parent, value, session);
            if (!node.getPath().equals(referencedCiNode.getPath())) {
                newValues.add(session.getValueFactory().createValue(referencedCiNode));
            }
        }
        parent.setProperty(containmentListProperty.getName(), newValues.toArray(new Value[newValues.size()]));
    }

    /**
     * A null id fails the call; an id whose node does not exist is skipped silently, so deleting
     * an absent CI is not an error.
     */
    private List<Node> retrieveNodesToBeDeleted(final List<String> ids, Session session) throws RepositoryException {
        final List<Node> nodes = new ArrayList<>();
        for (String id : ids) {
            Checks.checkNotNull(id, "id is null");
            logger.debug("Retrieving node {} to delete it.", id);
            try {
                Node node = session.getNode(PathHelper.getAbsolutePathFromId(id));
                nodes.add(node);
            } catch (PathNotFoundException ignored) {
                // Ignore paths not found.
            }
        }
        return nodes;
    }

    /**
     * Recursively maps the CI id of this node and of each versionable descendant to its version
     * history. The sorted map keeps the later pruning in id order.
     */
    private void retrieveVersionHistories(final Node node, final Session session,
                                          final SortedMap<String, VersionHistory> versionHistories) throws RepositoryException {
        if (node.isNodeType("{http://www.jcp.org/jcr/mix/1.0}versionable")) {
            final String id = PathHelper.getIdFromAbsolutePath(node.getPath());
            logger.debug("Retrieving version history for node {} to delete it.", id);

            final VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(node.getPath());
            versionHistories.put(id, versionHistory);
        }

        for (NodeIterator nodes = node.getNodes(); nodes.hasNext(); ) {
            Node each = nodes.nextNode();
            retrieveVersionHistories(each, session, versionHistories);
        }
    }

    /**
     * The second tuple value is only the new last segment, not a full id: "Environments/dev/app"
     * renamed to "web" becomes "Environments/dev/web". An id without a slash gives an empty
     * prefix, so the new id is just the name.
     */
    private void renameEntities(List<Tuple<String, String>> renameCis, Session session) throws RepositoryException {
        if (renameCis.isEmpty() == false) {
            logger.debug("Renaming nodes...");
        }
        for (Tuple<String, String> renameCi : renameCis) {
            String oldId = renameCi.getA();
            String newId = oldId.substring(0, oldId.lastIndexOf('/') + 1) + renameCi.getB();
            Type t = readType(session, oldId);
            if (t.equals(Type.valueOf(Root.class))) {
                throw new DeployitException("Cannot rename a core.Root configuration item");
            }
            moveNode(PathHelper.getAbsolutePathFromId(oldId), PathHelper.getAbsolutePathFromId(newId), session);
        }
    }

    /**
     * Here the second tuple value is the full target id. Moving a CI onto itself is rejected, and
     * both the type's move permission and the path rules at the target are checked before the
     * move.
     */
    private void moveEntities(List<Tuple<String, String>> moveCis, Session session) throws RepositoryException {
        if (moveCis.isEmpty() == false) {
            logger.debug("Moving nodes...");
        }
        for (Tuple<String, String> moveCi : moveCis) {
            String toBeMoved = moveCi.getA();
            String newId = moveCi.getB();
            checkArgument(!toBeMoved.equals(newId), "Cannot move ci [%s] to same location", newId);

            Type t = readType(session, toBeMoved);
            jcrRepositoryService.checkMoveAllowed(t);

            validateNodeStoredInCorrectPath(newId, t, session);

            moveNode(PathHelper.getAbsolutePathFromId(toBeMoved), PathHelper.getAbsolutePathFromId(newId), session);
        }
    }

    /**
     * Both arguments are absolute paths. An existing destination is reported as
     * ItemAlreadyExistsException rather than as a repository error.
     */
    private void moveNode(String fromPath, String toPath, Session session) throws RepositoryException {
        logger.debug("Moving/renaming node [{}] to [{}]", fromPath, toPath);
        if (session.nodeExists(toPath)) {
            throw new ItemAlreadyExistsException("The destination id [%s] exists.", toPath);
        }

        session.move(fromPath, toPath);
    }

    /**
     * License counts are registered for the types of the copied trees before any copy is made.
     * Every tuple is then checked: same source and target, or a core.Root source, are rejected,
     * and checkCopyAllowed runs before each copy.
     */
    private void copyEntities(List<Tuple<String, String>> copyCis, Session session, LicenseTransaction licenseTransaction) throws RepositoryException {
        if (copyCis.isEmpty() == false) {
            logger.debug("Copying nodes...");
        }
        Seq<Type> types = new RepositoryUtils(jcrRepositoryService).readTree(copyCis);
        licenseService.getCounter().registerTypesCreation(types, licenseTransaction);
        for (Tuple<String, String> copyCi : copyCis) {
            String toBeCopied = copyCi.getA();
            String newId = copyCi.getB();
            checkArgument(!toBeCopied.equals(newId), "Cannot copy ci [%s] to same location", newId);
            Type rootType = Type.valueOf(Root.class);
            checkArgument(!rootType.equals(readType(session, toBeCopied)), "Cannot copy root node [%s].", toBeCopied);

            this.jcrRepositoryService.checkCopyAllowed(session, toBeCopied, newId);
            // The copy is made in the session, so it is saved with the rest of the change set or
            // not at all.
            copyNode(PathHelper.getAbsolutePathFromId(toBeCopied), PathHelper.getAbsolutePathFromId(newId), session);
        }
    }

    /**
     * Copies through a system-view export streamed straight into an import handler. With the
     * skipBinary and noRecurse flags both false, the whole subtree is exported, binaries included.
     * For "/Applications/a/b", the import parent is "/Applications/a" and the new name is "b".
     */
    private void copyNode(String fromPath, String toPath, Session session) throws RepositoryException {
        logger.debug("Copy node [{}] to [{}]", fromPath, toPath);
        if (session.nodeExists(toPath)) {
            throw new ItemAlreadyExistsException("The destination id [%s] exists.", toPath);
        }

        // The source's system view is imported under the destination's parent with the
        // destination's name, and with new identifiers as a workspace copy would get.
        final String newName = toPath.substring(toPath.lastIndexOf('/') + 1);
        // IMPORT_UUID_CREATE_NEW gives every imported node a fresh identifier, so the copy cannot
        // clash with the referenceable source nodes.
        final ContentHandler importer = session.getImportContentHandler(toPath.substring(0, toPath.lastIndexOf('/')), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
        try {
            session.exportSystemView(fromPath, new XMLFilterImpl() {
                private boolean renamed;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                    AttributesImpl attributes = new AttributesImpl(atts);
                    // Only the first element is the subtree's root node, so only its sv:name is
                    // replaced. Later elements, including nested nodes and properties, keep their
                    // names.
                    if (!renamed) {
                        attributes.setValue(attributes.getIndex("http://www.jcp.org/jcr/sv/1.0", "name"), newName);
                        renamed = true;
                    }
                    super.startElement(uri, localName, qName, attributes);
                }

                { setContentHandler(importer); }
            }, false, false);
        } catch (SAXException e) {
            // SAX wraps failures from the import handler. A wrapped RepositoryException is
            // rethrown as is, and anything else is wrapped in a new RepositoryException.
            throw e.getException() instanceof RepositoryException ? (RepositoryException) e.getException() : new RepositoryException(e);
        }
    }

    /**
     * Persists every pending change from all steps in one save; a failure here leaves nothing
     * written.
     */
    private void saveSession(Session session) throws RepositoryException {
        logger.debug("Committing JCR session");
        progressLogger.log("Saving data to repository");
        session.save();
        progressLogger.log("Done");
    }

    private void removeVersionHistories(final SortedMap<String, VersionHistory> versionHistories) throws RepositoryException {
        logger.debug("Removing version histories that have become obsolete because their corresponding nodes or one of their ancestors was deleted.");
        for (Map.Entry<String, VersionHistory> entry : versionHistories.entrySet()) {
            removeVersionHistory(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The root version of a history cannot be removed in JCR, so every other version is removed by
     * name and the root version is kept.
     */
    private void removeVersionHistory(final String id, final VersionHistory versionHistory) throws RepositoryException {
        logger.debug("Removing version history for node {}.", id);

        VersionIterator allVersions = versionHistory.getAllVersions();
        final Version rootVersion = versionHistory.getRootVersion();

        while (allVersions.hasNext()) {
            final Version version = allVersions.nextVersion();
            if (!version.getName().equals(rootVersion.getName())) {
                logger.debug("Removing version {} from version history for node {}.", version.getName(), id);
                versionHistory.removeVersion(version.getName());
            }
        }
    }

    /**
     * Fails on a null CI or a null id, naming its index in the list. Each source artifact must
     * have either a real or resolved file, or a non-null fileUri accepted by the resolver
     * registry.
     */
    private void verifyEntitiesMeetCreationPreconditions(List<ConfigurationItem> cis) {
        // verify CI's
        for (int i = 0; i < cis.size(); i++) {
            ConfigurationItem ci = cis.get(i);

            Checks.checkNotNull(ci, "ci at index %s is null.", i);
            Checks.checkNotNull(ci.getId(), "ci at index %s has null id.", i);

            if (ci instanceof SourceArtifact) {
                final SourceArtifact a = (SourceArtifact) ci;
                boolean hasCorrectFileUri = a.getFileUri() != null && ArtifactResolverRegistry.validate(a);
                Checks.checkArgument(ArtifactFileUtils.hasRealOrResolvedFile(a) || hasCorrectFileUri, "Artifact %s should have either file or correct fileUri set", ci.getId());
            }
        }
    }

    /**
     * The rules depend on the type. A Directory needs at least two segments, the first being a
     * known root name. A non-nested type only needs its first segment to equal its root name, with
     * any depth. A nested type needs an existing configuration-item parent that it may be stored
     * under.
     */
    private void validateNodeStoredInCorrectPath(String id, Type type, final Session session) throws RepositoryException {
        Checks.checkArgument(DescriptorRegistry.exists(type), "Unknown configuration item type %s", type);
        Descriptor desc = DescriptorRegistry.getDescriptor(type);

        final String[] pathElements = id.split("/");
        if (desc.isAssignableTo(Directory.class)) {
            checkArgument(pathElements.length >= 2, "A core.Directory must be stored under a Root node, not under %s.", id);
            for (String rootName : CiRoots.all()) {
                if (rootName.equals(pathElements[0])) {
                    return;
                }
            }
            throw new IncorrectArgumentException("A core.Directory must be stored under a valid Root node, not under %s.", id);
        }
        // For example, a type whose root name is "Infrastructure" is accepted at
        // "Infrastructure/x" or "Infrastructure/x/y" alike.
        if (desc.getRoot() != Metadata.ConfigurationItemRoot.NESTED) {
            checkArgument(pathElements[0].equals(desc.getRootName()), "Configuration item of type %s cannot be stored at %s. It should be stored under %s", type, id, desc.getRootName());
            return;
        }
        // A nested CI needs a root, a parent and its own name, so an id such as
        // "Infrastructure/host/sub" is the shortest that passes; its parent id is
        // "Infrastructure/host".
        checkArgument(pathElements.length >= 3, "Configuration item of type %s cannot be stored at %s. It should be stored under a valid parent node", type, id);
        String parentId = id.substring(0, id.lastIndexOf('/'));
        Node parentNode = session.nodeExists(PathHelper.getAbsolutePathFromId(parentId)) ? session.getNode(PathHelper.getAbsolutePathFromId(parentId)) : null;
        checkArgument(parentNode != null, "Configuration item of type %s cannot be stored at %s. The parent does not exist", type, id);
        checkArgument(parentNode.isNodeType("deployit:configurationItem"), "Configuration item of type %s cannot be stored at %s. The parent is not a configuration item", type, id);

        // The parent's type name is read from the node property so the parent's descriptor can be
        // checked against the child's.
        String parentTypeName = parentNode.getProperty("$configuration.item.type").getString();
        Descriptor parentDescriptor = DescriptorRegistry.getDescriptor(parentTypeName);
        // Accepted when the child declares a single-CI containment property whose referenced type
        // the parent satisfies.
        for (PropertyDescriptor aPD : desc.getPropertyDescriptors()) {
            if (aPD.getKind() == PropertyKind.CI && aPD.isAsContainment() && parentDescriptor.isAssignableTo(aPD.getReferencedType())) {
                return;
            }
        }

        // Also accepted when the parent declares a set or list of contained CIs whose referenced
        // type the child satisfies.
        for (PropertyDescriptor aPD : parentDescriptor.getPropertyDescriptors()) {
            if (EnumSet.of(PropertyKind.SET_OF_CI, PropertyKind.LIST_OF_CI).contains(aPD.getKind()) && aPD.isAsContainment() && desc.isAssignableTo(aPD.getReferencedType())) {
                return;
            }
        }
        throw new IncorrectArgumentException("Configuration item of type %s cannot be stored at %s. The parent cannot contain configuration items of this type", type, id);
    }

    /**
     * Every CI node becomes referenceable, which lets it be stored as a reference value, for
     * example in a parent's containment list. Only versioned types get the versionable mixin, so
     * checkpointing and version-history pruning apply only to them.
     */
    private void setMixins(ConfigurationItem entity, Node node) throws RepositoryException {
        if (entity instanceof Artifact) {
            node.addMixin("deployit:artifact");
            node.addMixin("deployit:configurationItem");
        } else {
            node.addMixin("deployit:configurationItem");
        }
        node.addMixin("{http://www.jcp.org/jcr/mix/1.0}referenceable");
        if (entity.getType().getDescriptor().isVersioned()) {
            node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
        }
    }

    /**
     * Orders CIs by the number of slashes in their ids, shallowest first. The subtraction cannot
     * overflow because both counts are non-negative and small.
     */
    private static class SortHierarchyComparator implements Comparator<ConfigurationItem> {
        @Override
        public int compare(ConfigurationItem o1, ConfigurationItem o2) {
            return (countMatches(o1.getId(), '/') - countMatches(o2.getId(), '/'));
        }
    }

    /**
     * Same depth ordering for plain ids; deleteEntities reverses it to put the deepest ids first.
     */
    private static class SortEntityIdsHierarchyComparator implements Comparator<String> {
        @Override
        public int compare(final String s1, final String s2) {
            return (countMatches(s1, '/') - countMatches(s2, '/'));
        }
    }

    private static Logger logger = LoggerFactory.getLogger(JcrChangeSetExecutor.class);

}
