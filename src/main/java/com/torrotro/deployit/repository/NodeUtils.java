/*
 * Static helpers for reading configuration-item nodes from a JCR repository: resolving stored
 * references to nodes, reading a node's type and audit attributes, and finding property
 * descriptors. References are resolved by identifier first, and when the referring node is a
 * frozen version copy, a lookup of frozen nodes by their frozen UUID is the fallback. The audit
 * readers return null for absent properties, and readCiAttributes fills missing creation data from
 * the last-modification data.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;

import java.util.Collection;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.joda.time.DateTime;

public class NodeUtils {
    static Node getReferencedCiNode(Node node, Value value, Session session) throws RepositoryException {
        String  referencedCiUuid = value.getString();
        return getNodeByUuid(node, referencedCiUuid, session);
    }

    protected static Node getNodeByUuid(Node node, String referencedCiUuid, Session session) throws RepositoryException {
        try {
            // try to find item by uuid
            return session.getNodeByIdentifier(referencedCiUuid);
        } catch(ItemNotFoundException exc) {
            // A failed reference from a live node is rethrown unchanged; the frozen fallback
            // applies only when the referring node is itself frozen.
            if (nodeIsFrozen(node)) {
                // when reading a frozen version and the reference is not found,
                // look for a frozen node whose frozen uuid matches the reference

                Node frozenNode = getFrozenNodeByUuid(referencedCiUuid, session);
                if (frozenNode != null) {
                    return frozenNode;
                }
            }
            
            throw exc;
        }
    }

    static Node getFrozenNodeByUuid(String uuid, Session session) throws RepositoryException {
        QueryManager queryManager = session.getWorkspace().getQueryManager();
        ValueFactory valueFactory = session.getValueFactory();
        // The UUID is bound as a query variable rather than concatenated into the JCR-SQL2 text.
        final Query query = queryManager.createQuery("SELECT * FROM [{http://www.jcp.org/jcr/nt/1.0}frozenNode] WHERE [{http://www.jcp.org/jcr/1.0}frozenUuid] = $uuid", "JCR-SQL2");
        query.bindValue("uuid", valueFactory.createValue(uuid));
        final QueryResult result = query.execute();
        final NodeIterator resultNodes = result.getNodes();
        // Several frozen versions can share one frozen UUID; only the first result is returned,
        // and null means no version holds it.
        if (resultNodes.hasNext()) {
            return resultNodes.nextNode();
        } else {
            return null;
        }
    }

    static boolean nodeIsFrozen(Node node) throws RepositoryException {
        return node.isNodeType("{http://www.jcp.org/jcr/nt/1.0}frozenNode");
    }

    /**
     * Unlike NodeReader.readType, this needs the type property to be present and fails through
     * getProperty when it is missing.
     */
    static Type typeOf(Node node) throws RepositoryException {
        return Type.valueOf(node.getProperty("$configuration.item.type").getString());
    }

    static PropertyDescriptor descriptorOf(Property property) throws RepositoryException {
        // The lookup uses the stored property name only, so a property stored under an alias gives
        // no descriptor here.
        return typeOf(property.getParent()).getDescriptor().getPropertyDescriptor(property.getName());
    }

    /**
     * Returns the first containment LIST_OF_CI property, in descriptor order, whose referenced
     * type is typeOfList or one of its supertypes, or null when there is none.
     */
    static PropertyDescriptor findContainmentListProperty(Type typeToScan, Type typeOfList) {
        Collection<PropertyDescriptor> propertyDescriptors = typeToScan.getDescriptor().getPropertyDescriptors();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            if (propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI) {
                if (propertyDescriptor.isAsContainment() && typeOfList.instanceOf(propertyDescriptor.getReferencedType())) {
                    return propertyDescriptor;
                }
            }
        }
        return null;
    }

    static CiAttributes readCiAttributes(Node node) throws RepositoryException {
        DateTime createdAt = readDateProperty(node, "$createdAt");
        DateTime lastModifiedAt = readDateProperty(node, "$lastModified");
        String createdBy = readStringProperty(node, "$createdBy");
        String lastModifiedBy = readStringProperty(node, "$creatingUser");

        // When creation data is missing, the last-modification values stand in, so a node with
        // only $lastModified and $creatingUser reports the same user and time as both creator and
        // last modifier.
        return new CiAttributes(createdBy != null ? createdBy : lastModifiedBy, createdAt != null ? createdAt : lastModifiedAt, lastModifiedBy, lastModifiedAt, null);
    }

    static String readStringProperty(Node node, String propertyName) throws RepositoryException {
        return node.hasProperty(propertyName) ? node.getProperty(propertyName).getString() : null;
    }

    static DateTime readDateProperty(Node node, String propertyName) throws RepositoryException {
        return node.hasProperty(propertyName) ? new DateTime(node.getProperty(propertyName).getDate().getTime()) : null;
    }
}
