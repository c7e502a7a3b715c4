/*
 * Reads and labels the version history of configuration item nodes through the JCR version
 * manager. Each public method wraps its work in a JcrCallback run by JcrTemplate.execute, and item
 * ids are turned into absolute node paths with PathHelper. Listing yields one
 * ConfigurationItemRevision per stored version plus the live node. Reading by revision name or
 * label loads that version's frozen node with NodeReader and gives it the requested id. Unknown
 * names and labels surface as UnknownRevisionException and UnknownLabelException rather than the
 * JCR VersionException.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.exception.UnknownLabelException;
import com.torrotro.deployit.exception.UnknownRevisionException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.jcr.JcrConstants.LAST_MODIFIED_AT_PROPERTY_NAME;
import static com.torrotro.deployit.jcr.JcrConstants.LAST_MODIFIED_BY_PROPERTY_NAME;
import static com.torrotro.deployit.repository.PathHelper.getAbsolutePathFromId;

@Component
public class JcrHistoryService implements HistoryService {
    private final JcrTemplate jcrTemplate;
    private final PasswordEncrypter passwordEncrypter;

    @Autowired
    public JcrHistoryService(JcrTemplate jcrTemplate, PasswordEncrypter passwordEncrypter) {
        this.jcrTemplate = jcrTemplate;
        this.passwordEncrypter = passwordEncrypter;
    }

    @Override
    public List<ConfigurationItemRevision> getVersionRevisions(final String id) {
        logger.debug("Retrieving version history for node {}.", id);

        return jcrTemplate.execute(new JcrCallback<List<ConfigurationItemRevision>>() {
            @Override
            public List<ConfigurationItemRevision> doInJcr(Session session) throws RepositoryException {
                List<ConfigurationItemRevision> items = new ArrayList<ConfigurationItemRevision>();

                String absPath = getAbsolutePathFromId(id);

                // Only nodes carrying the mix:versionable mixin have a version history. The mixin
                // is named here in expanded namespace form.
                if (session.getNode(absPath).isNodeType("{http://www.jcp.org/jcr/mix/1.0}versionable")) {
                    VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(absPath);
                    Version rootVersion = history.getRootVersion();

                    // Walks the linear line of versions from the root version up to the base
                    // version.
                    VersionIterator versions = history.getAllLinearVersions();
                    while (versions.hasNext()) {
                        Version version = versions.nextVersion();
                        // The root version is created together with the history and holds no saved
                        // state, so it is skipped by matching its name.
                        if (version.getName().equals(rootVersion.getName())) {
                            continue;
                        }
                        String name = version.getName();
                        Node frozenNode = version.getFrozenNode();
                        items.add(getConfigurationItemRevision(name, frozenNode));
                    }
                }
                // The live node is always appended last under the fixed name "current", so the
                // list is never empty. session.getNode throws PathNotFoundException when no node
                // exists at the id's path.
                items.add(getConfigurationItemRevision("current", session.getNode(absPath)));

                return items;
            }
        });
    }

    /**
     * The last-modified date is required; getProperty throws if it is absent. The user falls back
     * to "<system>" when no last-modified-by property was stored.
     */
    private ConfigurationItemRevision getConfigurationItemRevision(String name, Node frozenNode) throws RepositoryException {
        Calendar created = frozenNode.getProperty(LAST_MODIFIED_AT_PROPERTY_NAME).getDate();
        String username = "<system>";
        if (frozenNode.hasProperty(LAST_MODIFIED_BY_PROPERTY_NAME)) {
            username = frozenNode.getProperty(LAST_MODIFIED_BY_PROPERTY_NAME).getString();
        }
        return new ConfigurationItemRevision(name, created, username);
    }

    @Override
    public <T extends ConfigurationItem> T readRevision(final String id, final String revisionName) {
        logger.debug("Retrieving revision [{}] for [{}]", revisionName, id);
        return jcrTemplate.execute(new JcrCallback<T>() {
            @Override
            public T doInJcr(Session session) throws RepositoryException {
                // Looking up the history of a node that is not versionable makes the version
                // manager throw a RepositoryException.
                VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(getAbsolutePathFromId(id));
                Version version = getVersionByRevisionName(history, revisionName, id);
                return readNode(session, version, id);
            }
        });
    }

    @Override
    public <T extends ConfigurationItem> T readRevisionByLabel(final String id, final String label) {
        logger.debug("Retrieving revision labelled as [{}] for  label[{}]", label, id);
        return jcrTemplate.execute(new JcrCallback<T>() {
            @Override
            public T doInJcr(Session session) throws RepositoryException {
                VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(getAbsolutePathFromId(id));
                Version version;
                try {
                    // getVersionByLabel throws VersionException when no version in this history
                    // carries the label; that exception is translated below.
                    version = history.getVersionByLabel(label);
                } catch (VersionException ve) {
                    throw new UnknownLabelException("Cannot find revision labelled as [%s] for configuration item [%s]", label, id);
                }
                return readNode(session, version, id);
            }
        });
    }

    @Override
    public void labelRevision(final String id, final String revisionName, final String label) {
        logger.debug("Labelling revision [{}] for [{}] with label [{}]", revisionName, id, label);
        jcrTemplate.execute(new JcrCallback<Void>() {
            @Override
            public Void doInJcr(Session session) throws RepositoryException {
                VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(getAbsolutePathFromId(id));
                Version version = getVersionByRevisionName(history, revisionName, id);
                // Passing true as moveLabel moves the label if another version of this history
                // already has it, instead of failing.
                history.addVersionLabel(version.getName(), label, true);
                return null;
            }
        });
    }

    /**
     * Shared by readRevision and labelRevision so that both report an unknown revision name the
     * same way.
     */
    private Version getVersionByRevisionName(VersionHistory history, String revisionName, String id) throws RepositoryException {
        try {
            return history.getVersion(revisionName);
        } catch (VersionException ve) {
            throw new UnknownRevisionException("Cannot find revision [%s] for configuration item [%s]", revisionName, id);
        }
    }

    /**
     * The frozen node is read to full depth. Its id is then overwritten with the caller's id,
     * because the frozen node lives in version storage rather than at the item's own path.
     */
    private <T extends ConfigurationItem> T readNode(Session session, Version version, String id) throws RepositoryException {
        Node node = version.getFrozenNode();
        T item = NodeReader.read(session, node, Integer.MAX_VALUE, null, passwordEncrypter);
        item.setId(id);
        return item;
    }

    private static final Logger logger = LoggerFactory.getLogger(JcrHistoryService.class);
}
