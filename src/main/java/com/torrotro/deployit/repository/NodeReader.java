/*
 * Builds a ConfigurationItem from a JCR node by resolving its type, creating an instance through
 * the type's Descriptor and copying each described property from the node. It follows CI
 * references and containment by recursing through read with a lower depth. All readers in one read
 * share a NodeReaderContext keyed by node identifier, so a node reached twice (through a cycle or
 * a shared reference) yields the same item instance. The static read without a context holds a
 * context for the whole tree and releases it afterwards. Source artifacts get a file bound to the
 * WorkDir, and password values are decrypted or re-wrapped depending on their kind.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.io.SourceArtifactFile;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NodeReader {

    private static final Logger logger = LoggerFactory.getLogger(NodeReader.class);

    /**
     * Thrown by {@link com.torrotro.deployit.repository.NodeReader} to indicate that the type of the entity being read
     * was not found.
     */
    @HttpResponseCodeResult(statusCode = 500)
    public static class TypeNotFoundException extends DeployitException {
        public TypeNotFoundException(String message) {
            super(message);
        }
    }

    private Session session;

    /**
     * The one node this reader instance reads; each recursive step makes a new reader for the
     * referenced node.
     */
    private Node node;

    private final WorkDir workDir;

    /**
     * Shared across the whole recursive read; it maps node identifiers to items already created.
     */
    private NodeReaderContext context;

    private final PasswordEncrypter passwordEncrypter;

    /**
     * This function is for API use. It uses its own context.
     * @param session the current JCR session
     * @param node the node that has to be read
     * @param depth the maximum depth to which referenced CIs should be read
     * @param workDir the working directory
     * @param passwordEncrypter the encrypter used for password values
     * @return the CI that represents this node
     * @throws RepositoryException
     */
    static <T extends ConfigurationItem> T read(Session session, Node node, int depth, WorkDir workDir, PasswordEncrypter passwordEncrypter)
            throws RepositoryException {
        // The context is released in finally, so it is also released when a TypeNotFoundException
        // or RepositoryException escapes mid-tree.
        NodeReaderContext readerContext = NodeReaderContext.get().hold();
        try {
            return read(session, node, depth, workDir, readerContext, passwordEncrypter);
        } finally {
            readerContext.release();
        }
    }

    /**
     * This function is for internal use and can be invoked recursively.
     * @param session the current JCR session
     * @param node the node that has to be read
     * @param depth the maximum depth to which referenced CIs should be read
     * @param workDir the working directory
     * @param context the node's reader context
     * @param passwordEncrypter the encrypter used for password values
     * @return the CI that represents this node
     * @throws RepositoryException
     */
    static <T extends ConfigurationItem> T read(Session session, Node node, int depth, WorkDir workDir, NodeReaderContext context, PasswordEncrypter passwordEncrypter)
            throws RepositoryException {
       // Takes the caller's context instead of creating one, which is what lets nested reads see
       // items created higher up the tree.
       return new NodeReader(session, node, workDir, context, passwordEncrypter).read(depth);
    }

    private NodeReader(Session session, Node node, WorkDir workDir, NodeReaderContext context, PasswordEncrypter passwordEncrypter) throws RepositoryException {
        logger.trace("Creating NodeReader for CI [{}] with workDir {} and context {}",PathHelper.getIdFromAbsolutePath(node.getPath()), workDir, context);
        this.session = session;
        this.node = node;
        this.workDir = workDir;
        this.context = context;
        this.passwordEncrypter = passwordEncrypter;
    }


    private <T extends ConfigurationItem> T read(int depth) throws RepositoryException {
        String id = PathHelper.getIdFromAbsolutePath(node.getPath());
        logger.trace("Reading node [{}] with depth {} and workdir {}", id, depth, workDir);
        // A cached item is returned at once, whatever depth is requested now, so an item first
        // reached at a shallow depth is not read again more deeply later.
        T item = checkAlreadyRead();
        if (item != null) {
            return item;
        }
        Type type = readType(node);
        // A node without the type property gives a null type and ends up here as well, so the
        // message then shows "null".
        if (type == null || !type.exists()) {
            logger.warn("While trying to read node [{}] its type [{}] was not found in any plugin. Please make sure the required plugin is installed.",node.getPath(),type);
            throw new TypeNotFoundException(String.format("Unknown type [%s] while reading node [%s]", type, node.getPath()));
        }
        Descriptor descriptor = DescriptorRegistry.getDescriptor(type);
        // The new instance carries only its id and the defaults from newInstance; with depth 0 it
        // stays that way and is not cached, so it acts as a bare reference stub.
        item = descriptor.newInstance(id);
        if (depth > 0) {
            if (item instanceof BaseConfigurationItem) {
                ((BaseConfigurationItem)item).set$ciAttributes(NodeUtils.readCiAttributes(node));
                if (node.hasProperty("$token")) {
                    ((BaseConfigurationItem)item).set$token(node.getProperty("$token").getString());
                }
            }
            // The item is cached before its properties are copied so that a cycle ends in the
            // cache. For example, A refers to B and B back to A, read at depth 3: A is cached and
            // read at 2, B is cached and read at 1, and B's reference to A finds the cached A.
            context.put(node.getIdentifier(), item);
            // Properties of the children are read one level shallower, so depth 1 gives an item
            // with properties but only stub references.
            copyValues(item, depth - 1, descriptor);
            if (item instanceof SourceArtifact) {
                setLazySourceFile((SourceArtifact) item);
            }
        }
        return item;
    }

    static Type readType(Node node) throws RepositoryException {
        if (node.hasProperty("$configuration.item.type")) {
            Property property = node.getProperty("$configuration.item.type");
            return Type.valueOf(property.getString());
        }
        return null;
    }

    private <T extends ConfigurationItem> T checkAlreadyRead() throws RepositoryException {
        if (context.hasItem(node.getIdentifier())) {
            T item = (T) context.get(node.getIdentifier());
            // The file is rebound on every cache hit, so the item ends up bound to the WorkDir of
            // the reader that reached it last.
            if (item instanceof SourceArtifact) {
                setLazySourceFile((SourceArtifact) item);
            }
            return item;
        }
        return null;
    }

    private void setLazySourceFile(SourceArtifact sourceArtifact) throws RepositoryException {
        String filename = node.getProperty("$filename").getString();
        // Needs the node to have a $filename property; getProperty fails when it is missing.
        sourceArtifact.setFile(SourceArtifactFile.withNullableWorkDir(filename, sourceArtifact, this.workDir));
    }

    private <T extends ConfigurationItem> void copyValues(T item, int depth, Descriptor descriptor) throws RepositoryException {
        logger.trace("Reading properties for CI [{}]", item.getId());

        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            // A missing containment property is not defaulted here, because containment values
            // come from the parent or the child nodes rather than from a stored property.
            if (!hasProperty(node, pd) && !pd.isAsContainment()) {
                logger.trace("Repository node [{}] does not contain value for (non-containment) property [{}]. Using the default value.", item.getId(), pd);
                wrapDefaultValue(item, pd);
            } else if (pd.isTransient()) {
                if (hasProperty(node, pd)) {
                    logger.debug("Repository node [{}] contains transient property [{}] which should not have been persisted.", item.getId(), pd);
                }
                logger.trace("Not attempting to read transient property [{}] from repository node [{}]. Using the default value.", pd, item.getId());
                // A transient value found in the node is ignored on purpose; only the descriptor's
                // default is used.
                wrapDefaultValue(item, pd);    // transients will use default value
            } else {
                logger.trace("Reading property [{}]", pd.getFqn());
                switch (pd.getKind()) {
                    case BOOLEAN:
                    case INTEGER:
                    case STRING:
                    case ENUM:
                        setPrimitiveProperty(item, pd);
                        break;
                    case DATE:
                        pd.set(item, getProperty(node, pd).getDate().getTime());
                        break;
                    case SET_OF_STRING:
                        // The encrypt step on password views runs after the converter has built
                        // each StringValue from the stored text.
                        SetOfStringView setOfStringView = new SetOfStringView(new HashSet(getCollectionOfStringValues(pd)));
                        if (pd.isPassword()) {
                            setOfStringView = setOfStringView.encrypt();
                        }
                        pd.set(item, setOfStringView);
                        break;
                    case SET_OF_CI:
                        // Set and list kinds share one collector; the result is copied into a
                        // HashSet or an ArrayList to match the declared kind.
                        pd.set(item, new HashSet(getCollectionOfConfigurationItemValues(item, depth, pd)));
                        break;
                    case LIST_OF_STRING:
                        ListOfStringView listOfStringView = new ListOfStringView(new ArrayList(getCollectionOfStringValues(pd)));
                        if (pd.isPassword()) {
                            listOfStringView = listOfStringView.encrypt();
                        }
                        pd.set(item, listOfStringView);
                        break;
                    case LIST_OF_CI:
                        pd.set(item, new ArrayList(getCollectionOfConfigurationItemValues(item, depth, pd)));
                        break;
                    case CI:
                        setConfigurationItemProperty(item, depth, pd);
                        break;
                    case MAP_STRING_STRING:
                        copyMapPropertyFromNode(item, pd);
                        break;
                    default:
                        throw new IllegalStateException("Unsupported property kind: " + pd.getKind());
                }
            }
        }
    }

    /**
     * Default collections and maps from newInstance are plain Java types, so they are wrapped into
     * the same view types that stored values get; every other kind keeps its default unchanged.
     */
    private <T extends ConfigurationItem> void wrapDefaultValue(T item, PropertyDescriptor pd) {
        Object value = pd.get(item);
        Object newValue;
        if (pd.getKind() == PropertyKind.SET_OF_STRING) {
            newValue = SetOfStringView.from((Set<String>) value);
        } else if (pd.getKind() == PropertyKind.LIST_OF_STRING) {
            newValue = ListOfStringView.from((List<String>) value);
        } else if (pd.getKind() == PropertyKind.MAP_STRING_STRING) {
            newValue = MapStringStringView.from((Map<String, String>) value);
        } else {
            return; // default values of other kinds need no wrapping
        }
        logger.trace("Wrapping default value [{}] in property [{}] of CI [{}]", value, pd.getFqn(), item.getId());
        pd.set(item, newValue);
    }

    /**
     * The descriptor's name is checked first and then each alias in order, so data stored under an
     * older property name is still found.
     */
    private static boolean hasProperty(Node node, PropertyDescriptor pd) throws RepositoryException {
        if (node.hasProperty(pd.getName())) {
            return true;
        }
        for (String s : pd.getAliases()) {
            if (node.hasProperty(s)) {
                return true;
            }
        }
        return false;
    }


    private static Property getProperty(Node node, PropertyDescriptor pd) throws RepositoryException {
        if (node.hasProperty(pd.getName())) {
            return node.getProperty(pd.getName());
        }
        for (String s : pd.getAliases()) {
            if (node.hasProperty(s)) {
                return node.getProperty(s);
            }
        }
        // Callers reach this only after hasProperty succeeded, or for kinds where the value must
        // exist.
        throw new IllegalStateException("Should have found a property on the node " + node.getPath() + " for propertydescriptor " + pd.getFqn());
    }


    private <T extends ConfigurationItem> void copyMapPropertyFromNode(T item, PropertyDescriptor pd) throws RepositoryException {
        Property property = getProperty(node, pd);
        Map<String, String> value = JcrUtils.readMap(property);
        // Each map value goes through the same string-to-value converter as collection entries,
        // and the whole view is then encrypted if the property is a password.
        MapStringStringView mapStringStringView = new MapStringStringView(value.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> StringValueConverter.stringToValue(passwordEncrypter).apply(entry.getValue()))));
        if (pd.isPassword()) {
            mapStringStringView = mapStringStringView.encrypt();
        }
        pd.set(item, mapStringStringView);
    }

    private <T extends ConfigurationItem> void setConfigurationItemProperty(T item, int depth, PropertyDescriptor pd) throws RepositoryException {
        Node referencedNode;
        if (pd.isAsContainment()) {
            // A frozen node sits in version storage, so its own parent is not the owning CI; the
            // live node is found through its frozen UUID and that node's parent is used.
            if (node.isNodeType("{http://www.jcp.org/jcr/nt/1.0}frozenNode")) {
                logger.debug("Reading parent of frozen node [{}]", node.getPath());
                Node realNode = session.getNodeByIdentifier(node.getProperty("{http://www.jcp.org/jcr/1.0}frozenUuid").getString());
                referencedNode = realNode.getParent();
            } else {
                referencedNode = node.getParent();
            }
        } else {
            // A non-containment CI property stores the referenced node's identifier, which
            // NodeUtils resolves, frozen copies included.
            Value value = getProperty(node, pd).getValue();
            referencedNode = NodeUtils.getReferencedCiNode(node, value, session);
        }
        pd.set(item, readReference(referencedNode, depth));
    }

    private <T extends ConfigurationItem> Collection<ConfigurationItem> getCollectionOfConfigurationItemValues(T item, int depth, PropertyDescriptor pd) throws RepositoryException {
        Collection<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        // Containment sets are not stored as a property; they are the child nodes whose type is
        // the referenced type or a subtype, and children without a type property are skipped.
        if (pd.isAsContainment() && pd.getKind() == PropertyKind.SET_OF_CI) {
            NodeIterator nodes = node.getNodes();
            while (nodes.hasNext()) {
                Node ref = nodes.nextNode();
                Type refType = readType(ref);
                if (refType != null && refType.instanceOf(pd.getReferencedType())) {
                    items.add(readReference(ref, depth));
                }
            }
        } else {
            // A containment list with no stored order property gives an empty list instead of
            // failing in getProperty.
            if (pd.isAsContainment() && pd.getKind() == PropertyKind.LIST_OF_CI && !hasProperty(node, pd)) {
                return items;
            }
            // The stored values are read in order, so a list keeps the order of its stored
            // references.
            for (Value each : getProperty(node, pd).getValues()) {
                Node referencedNode = NodeUtils.getReferencedCiNode(node, each, session);
                items.add(readReference(referencedNode, depth));
            }
        }
        return items;
    }

    private ConfigurationItem readReference(Node referencedNode, int depth) throws RepositoryException {
        // Goes back through the static entry that takes a context, so the shared cache and the
        // lowered depth pass to the next reader.
        return NodeReader.read(session, referencedNode, depth, workDir, context, passwordEncrypter);
    }

    private Collection<StringValue> getCollectionOfStringValues(PropertyDescriptor pd) throws RepositoryException {
        StringValueConverter converter = new StringValueConverter(passwordEncrypter);
        Collection<StringValue> list = new ArrayList<StringValue>();
        Property property = getProperty(node, pd);
        // A single-valued stored property is also accepted and gives a one-element collection.
        if(property.isMultiple()) {
            for (Value v : property.getValues()) {
                list.add(converter.convert(v.getString()));
            }
        } else {
            list.add(converter.convert(property.getString()));
        }
        return list;
    }

    private <T extends ConfigurationItem> void setPrimitiveProperty(T item, PropertyDescriptor pd) throws RepositoryException {
        // Password value is decrypted here without user rights check.
        String valueAsString = getProperty(node, pd).getString();
        // Only STRING passwords are decrypted here; boolean, integer and enum values pass through
        // as the stored text for pd.set to handle.
        if (pd.getKind() == PropertyKind.STRING && pd.isPassword()) {
            valueAsString = passwordEncrypter.ensureDecrypted(valueAsString);
        }
        pd.set(item, valueAsString);
    }
}
