/*
 * Prepares a repository for use within one session: registers the node types defined in
 * NODE_TYPES, adds each CI root from CiRoots that is missing, and adds the missing settings nodes,
 * then saves once.
 */
package com.torrotro.deployit.jcr.jackrabbit;

import com.torrotro.deployit.booter.local.CiRoots;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.internal.Root;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import java.io.StringReader;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.deployit.jcr.JcrConstants.*;

/**
 * Registers the deployit namespace and node types, and creates the root CIs and the settings
 * nodes. What already exists is left alone.
 */
public class JackrabbitRepositoryInitializer {

    private static final Logger logger = LoggerFactory.getLogger(JackrabbitRepositoryInitializer.class);

    static final String ROOT_TYPE = Type.valueOf(Root.class).toString();

    /**
     * CND text: a namespace mapping line followed by two mixin node types declared with no
     * properties, which CndImporter reads.
     */
    private static final String NODE_TYPES = "<" + DEPLOYIT_NAMESPACE_PREFIX + " = '" + DEPLOYIT_NAMESPACE_URI + "'>\n"
            + "[" + CONFIGURATION_ITEM_NODETYPE_NAME + "] mixin\n"
            + "[" + ARTIFACT_NODETYPE_NAME + "] mixin\n";

    private final XlRepositoryConfig xlRepositoryConfig;

    public JackrabbitRepositoryInitializer(XlRepositoryConfig xlRepositoryConfig) {
        this.xlRepositoryConfig = xlRepositoryConfig;
    }

    public void initialize(Repository repository) throws Exception {
        Session session = repository.login(xlRepositoryConfig.credentials());
        try {
            CndImporter.registerNodeTypes(new StringReader(NODE_TYPES), session);
            for (String root : CiRoots.all()) {
                if (!session.nodeExists("/" + root)) {
                    logger.info("Creating root [{}]", root);
                    Node node = session.getRootNode().addNode(root);
                    // Roots carry the CI mixin, the referenceable mixin given by its expanded
                    // name, and the Root type name as their CI type.
                    node.addMixin(CONFIGURATION_ITEM_NODETYPE_NAME);
                    node.addMixin("{http://www.jcp.org/jcr/mix/1.0}referenceable");
                    node.setProperty(CONFIGURATION_ITEM_TYPE_PROPERTY_NAME, ROOT_TYPE);
                }
            }
            for (String path : new String[]{CONFIGURATION_NODE_NAME, SECURITY_NODE_NAME, ROLES_NODE_NAME, ROLE_ASSIGNMENTS_NODE_NAME}) {
                if (!session.nodeExists("/" + path)) {
                    session.getRootNode().addNode(path);
                }
            }
            // All additions are saved together; if any step throws, the logout in finally drops
            // the unsaved changes.
            session.save();
        } finally {
            session.logout();
        }
    }
}
