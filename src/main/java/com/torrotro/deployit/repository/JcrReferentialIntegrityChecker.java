/*
 * Dry-runs a ChangeSet inside a session to catch conflicts early. First it rejects any create
 * whose node path is already taken. Next it records every reference property that points at a node
 * due for deletion, then applies the changeset with JcrChangeSetExecutor. Finally it checks
 * whether any recorded property still holds the deleted node's identifier. The steps must run in
 * this order, because references can only be collected while the deleted nodes still exist.
 * Failures surface as ItemAlreadyExistsException or ItemInUseException.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

/*
* This check validates early if there are any references to one of the nodes to be deleted.
* The changeset is applied to the session, checked, and then discarded again.
*/
class JcrReferentialIntegrityChecker implements JcrCallback<Object> {

    private final JcrRepositoryService jcrRepositoryService;
    private final ChangeSet changeset;
    private final PasswordEncrypter passwordEncrypter;
    private final LicenseService licenseService;

    /**
     * Unlike the other collaborators, licenseService is not null-checked; it is only passed on to
     * the changeset executor.
     */
    JcrReferentialIntegrityChecker(JcrRepositoryService jcrRepositoryService, ChangeSet changeset, PasswordEncrypter passwordEncrypter, LicenseService licenseService) {
        this.jcrRepositoryService = Checks.checkNotNull(jcrRepositoryService, "jcrRepositoryService");
        this.changeset = Checks.checkNotNull(changeset, "changeset");
        this.passwordEncrypter = Checks.checkNotNull(passwordEncrypter, "passwordEncrypter");
        this.licenseService = licenseService;
    }

    @Override
    public Object doInJcr(Session session) throws RepositoryException {
        checkIfAnyOfTheEntitiesToBeCreatedAlreadyExists(session);

        // This must happen before the changeset runs, since afterwards the nodes to be deleted can
        // no longer be asked for their references.
        Map<String, List<PropertyRef>> deletedEntityRefs = findReferencesToDeletedNodes(session);

        // Perform the changeset
        JcrChangeSetExecutor changeSetExecutor = new JcrChangeSetExecutor(jcrRepositoryService, changeset, passwordEncrypter, licenseService, new NullProgressLogger());
        // NullProgressLogger keeps this trial run from reporting any progress.
        changeSetExecutor.execute(session, true);

        try {
            checkForRemainingReferencesToDeletedNodes(deletedEntityRefs, session);
        } finally {
            // refresh(false) drops all pending unsaved changes in the session once the recheck
            // passes or throws.
            session.refresh(false);
        }

        return null;
    }


    /**
     * Only the changeset's creates are checked. The first create whose path already holds a node
     * aborts the run before anything is applied.
     */
    private void checkIfAnyOfTheEntitiesToBeCreatedAlreadyExists(Session session) throws RepositoryException {
        for (ConfigurationItem entity : changeset.getCreateCis()) {
            if (session.nodeExists(PathHelper.getAbsolutePathFromId(entity.getId()))) {
                throw new ItemAlreadyExistsException("Repository entity %s already exists", entity.getId());
            }
        }
    }

    /**
     * The result is keyed by the deleted node's id. Ids with no existing node are skipped, and
     * nodes with no counted references get no entry. getReferences returns only REFERENCE-typed
     * properties that point at the node.
     */
    private Map<String, List<PropertyRef>> findReferencesToDeletedNodes(Session session) throws RepositoryException {
        /**
         * Contains nodes that were deleted and their references.
         * The key is the old id of the deleted node.
         */
        Map<String, List<PropertyRef>> deletedEntityRefs = new HashMap<String, List<PropertyRef>>();
        for (String deleteNodeId : changeset.getDeleteCiIds()) {
            if (!session.nodeExists(PathHelper.getAbsolutePathFromId(deleteNodeId))) {
                continue;
            }
            Node node = session.getNode(PathHelper.getAbsolutePathFromId(deleteNodeId));
            PropertyIterator references = node.getReferences();
            while (references.hasNext()) {
                Property property = references.nextProperty();
                Node parent = property.getParent();
                
                // A reference from the parent's containment list of CIs is not counted,
                // it goes away together with the node being deleted.
                if(isParentListCiReference(property, node))continue;

                // The owner path, the property name and the target node's identifier are kept so
                // the same property can be tested by value after the changeset.
                deletedEntityRefs.computeIfAbsent(deleteNodeId, i -> new ArrayList<>()).add(new PropertyRef(parent.getPath(), property.getName(), node.getIdentifier()));
            }
        }
        return deletedEntityRefs;
    }
    
    /**
     * Returns true only when the reference sits on the deleted node's direct parent and that
     * property is a containment LIST_OF_CI. For example, parent P lists child C in such a
     * property, so deleting C does not count P's reference.
     */
    private boolean isParentListCiReference(Property referenceProperty, Node nodeToBeDeleted) throws RepositoryException{
    	Node owningNode = referenceProperty.getParent();
        if(!nodeToBeDeleted.getParent().getPath().equals(owningNode.getPath())) return false;
        PropertyDescriptor propertyDescriptor = NodeUtils.descriptorOf(referenceProperty);
        return propertyDescriptor.isAsContainment() && propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI;
    }
    
    /**
     * A missing owner node or a missing property means the reference was removed by the changeset.
     * Otherwise every value is compared with the recorded identifier, and the first match throws.
     */
    private void checkForRemainingReferencesToDeletedNodes(Map<String, List<PropertyRef>> deletedEntityRefs, Session session) throws RepositoryException {
        for (String deleteNodeId : deletedEntityRefs.keySet()) {
            for (PropertyRef propertyRef : deletedEntityRefs.get(deleteNodeId)) {
                if (!session.nodeExists(propertyRef.owningNode)) {
                    continue;
                }
                Node owningNode = session.getNode(propertyRef.owningNode);
                if (!owningNode.hasProperty(propertyRef.property)) {
                    continue;
                }

                Property property = owningNode.getProperty(propertyRef.property);

                // A single-valued property is wrapped in a one-element array so one loop handles
                // both cases.
                Value[] values = property.isMultiple() ? property.getValues() : new Value[]{property.getValue()};

                for (Value value : values) {
                    if (value.getString().equals(propertyRef.uuidOfReferencedNode)) {
                        throw new ItemInUseException("Repository entity %s is still referenced by %s", deleteNodeId, getOwnerNodeWithoutLeadingSlash(propertyRef));
                    }
                }
            }
        }
    }

    /**
     * Strips one leading slash so the message shows an id rather than a path, e.g. "/a/b" becomes
     * "a/b".
     */
    private String getOwnerNodeWithoutLeadingSlash(PropertyRef propertyRef) {
        String owningNode = propertyRef.owningNode;
        if (owningNode.charAt(0) == '/') {
            return owningNode.substring(1);
        } else {
            return owningNode;
        }
    }

    /**
     * Holds only path and name strings, so each reference is looked up afresh in the session after
     * the changeset has run.
     */
    private static class PropertyRef {
        private String owningNode;
        private String property;
        private String uuidOfReferencedNode;

        PropertyRef(String owningNode, String property, String uuidOfReferencedNode) {
            this.owningNode = owningNode;
            this.property = property;
            this.uuidOfReferencedNode = uuidOfReferencedNode;
        }
    }

}
