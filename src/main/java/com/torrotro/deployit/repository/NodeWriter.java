/*
 * Saves a configuration item into a JCR node: its type and optimistic-lock token, the versioning
 * mixin, an uploaded artifact binary with its checksum and URI, each non-transient property
 * converted by kind, audit metadata, and the parent's ordered containment list. A caller may run
 * writeBasics first on its own, and write() then runs the remaining steps in a fixed order, with
 * each step writing to the same node through the same session. The only mutable state is
 * basicsWritten, which nothing resets. Password-flagged strings, string collections and maps are
 * encrypted before they are stored. References to other items are stored as REFERENCE values,
 * resolved from item ids through PathHelper.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.io.ArtifactFileUtils;
import com.torrotro.deployit.io.Exploder;
import com.torrotro.deployit.io.Imploder;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.util.JavaCryptoUtils;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlplatform.artifact.resolution.jcr.JcrArtifactResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.deployit.checks.Checks.checkNotNull;

/**
 * Knows how to write all the properties of a configuration item into an
 * {@link Node}.
 */
class NodeWriter {

    private static final Logger logger = LoggerFactory.getLogger(NodeWriter.class);
    /**
     * Mixin name in the expanded {namespace}localName form, which JCR accepts wherever a name is
     * expected.
     */
    private static final String MIX_VERSIONABLE = "{http://www.jcp.org/jcr/mix/1.0}versionable";
    private final Session session;
    private final ConfigurationItem item;
    private final Node node;
    private final PasswordEncrypter passwordEncrypter;
    /**
     * Set by writeBasics so that write() does not check and replace the token a second time after
     * a caller has already run writeBasics.
     */
    private boolean basicsWritten = false;

    NodeWriter(final Session session, final ConfigurationItem item, final Node node, final PasswordEncrypter passwordEncrypter) {
        logger.trace("Creating NodeWriter for CI [{}]", item.getId());
        this.session = checkNotNull(session, "session");
        this.item = checkNotNull(item, "item");
        this.node = checkNotNull(node, "node");
        this.passwordEncrypter = checkNotNull(passwordEncrypter, "passwordEncrypter");
    }

    /**
     * Optimistic locking: when the item carries a non-empty token, the node's $token must equal
     * it, or ItemConflictException is thrown. Example: item "a" with node "a" passes, and both get
     * a fresh UUID; item "a" with node "b" fails. Items that are not BaseConfigurationItem get
     * only the type property.
     */
    void writeBasics() throws RepositoryException {
        logger.trace("Writing basic information for CI [{}]", item.getId());

        node.setProperty("$configuration.item.type", item.getType().toString());

        if (item instanceof BaseConfigurationItem) {
            final String token = ((BaseConfigurationItem) item).get$token();
            if (!Strings.isEmpty(token)) {
                // A node with no $token counts as a mismatch, so a non-empty token is rejected on
                // a node that has never stored one.
                boolean equals = node.hasProperty("$token") && node.getProperty("$token").getString().equals(token);
                if (!equals)
                    throw new ItemConflictException("Repository entity [%s] has been updated since you read it. Please reload the CI from the repository again.", item.getId());
            }
            // The token is renewed even when the item arrived with an empty token. Storing it on
            // the item as well lets the caller save the same object again without a conflict.
            final String newToken = UUID.randomUUID().toString();
            node.setProperty("$token", newToken);
            ((BaseConfigurationItem) item).set$token(newToken);
        }
        basicsWritten = true;
    }

    /**
     * The order matters. handleSourceArtifact puts checksum and fileUri on the item before
     * copyValuesIntoNode writes the item's properties. copyMetadata then reads CI attributes back
     * from the node after the values are in. The parent's list is updated last.
     */
    void write() throws RepositoryException {
        logger.trace("Writing CI [{}]", item.getId());
        if (!basicsWritten)
            writeBasics();

        setMixinsCorrect();
        handleSourceArtifact();
        copyValuesIntoNode();
        copyMetadata();
        updateParentForListAsContainmentRelation();
    }

    /**
     * Adds mix:versionable only when the type's descriptor is versioned and the node accepts the
     * mixin. It removes the mixin only when the type is not versioned and the node currently has
     * it.
     */
    private void setMixinsCorrect() throws RepositoryException {
        if (item.getType().getDescriptor().isVersioned()) {
            if (node.canAddMixin(MIX_VERSIONABLE)) {
                logger.trace("Adding mixin {} to CI [{}]", MIX_VERSIONABLE, item.getId());
                node.addMixin(MIX_VERSIONABLE);
            }
        } else {
            if (node.isNodeType(MIX_VERSIONABLE)) {
                logger.trace("Removing mixin {} from CI [{}]", MIX_VERSIONABLE, item.getId());
                node.removeMixin(MIX_VERSIONABLE);
            }
        }
    }

    /**
     * Three cases. When a file is present and its URI is null or one the JCR resolver handles, the
     * binary is uploaded and hashed with SHA-1. Otherwise, if the node has no $filename yet, only
     * the file name is recorded and the file is detached from the item. If the node already has
     * $filename, its stored binary is kept, and a blank checksum or fileUri is filled from the
     * node.
     */
    private void handleSourceArtifact() throws RepositoryException {
        if (item instanceof SourceArtifact) {
            SourceArtifact artifact = (SourceArtifact) item;
            String fileUri = artifact.getFileUri();
            boolean isFilePresent = ArtifactFileUtils.hasRealOrResolvedFile(artifact);

            if (isFilePresent && (fileUri == null || JcrArtifactResolver.canHandle(fileUri))) {
                final MessageDigest sha1 = JavaCryptoUtils.getSha1();
                setPropertiesForRegularFileUpload(sha1, artifact);
            } else if (!node.hasProperty("$filename")) {
                setFileNameToNode(artifact);
                artifact.setFile(null);
            } else {
                setPropertyFromNodeIfNotPresent("checksum");
                setPropertyFromNodeIfNotPresent("fileUri");
            }
        }
    }

    private void setFileNameToNode(SourceArtifact sourceArtifact) throws RepositoryException {
        node.setProperty("$filename", sourceArtifact.getFile().getName());
    }

    /**
     * A directory FolderArtifact is zipped by Imploder while it feeds the digest. A FolderArtifact
     * that is already an archive is hashed first and then reopened. Any other artifact is hashed
     * through a DigestInputStream while the binary is written. The digest is complete only after
     * writeBinaryData has consumed the stream, which is why the checksum is read afterwards.
     */
    private void setPropertiesForRegularFileUpload(MessageDigest sha1, SourceArtifact artifact) throws RepositoryException {
        final OverthereFile file = artifact.getFile();
        setFileNameToNode(artifact);
        final InputStream dataInput;
        if (item instanceof FolderArtifact) {
            if (file.isDirectory()) {
                try {
                    dataInput = Imploder.implode(file, sha1).get();
                } catch (IOException e) {
                    throw new RuntimeIOException("Could not zip up the data in file " + file, e);
                }
            } else {
                try {
                    // A stream supplier is passed so that Exploder opens and consumes its own
                    // stream. The upload then uses a fresh stream from file.getInputStream().
                    Exploder.calculateCheckSum(file::getInputStream, sha1);
                } catch (IOException e) {
                    throw new RuntimeIOException("Could not calculate checksum for zipped Folder artifact.", e);
                }
                dataInput = file.getInputStream();
            }
        } else {
            dataInput = new DigestInputStream(file.getInputStream(), sha1);
        }
        writeBinaryData(dataInput);

        // A checksum the user already set is kept; only a blank one is replaced. An item without a
        // checksum property gets none.
        if (isChecksumBlank()) item.setProperty("checksum", JavaCryptoUtils.digest(sha1));
        final String fileUri;
        try {
            // URLEncoder turns spaces into '+', so a file named "my app.zip" gives
            // "<protocol>:my+app.zip".
            fileUri = JcrArtifactResolver.Protocol() + ":" + URLEncoder.encode(file.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeIOException("Could not encode the file name.", e);
        }
        item.setProperty("fileUri", fileUri);
    }

    /**
     * Returns false when the item has no checksum property, so a missing property and a non-blank
     * value both count as keep.
     */
    private boolean isChecksumBlank() {
        return item.hasProperty("checksum") && Strings.isBlank((String) item.getProperty("checksum"));
    }

    /**
     * Copies the node's stored string only into a property the item defines and leaves blank. JCR
     * getProperty throws PathNotFoundException if the node lacks that property.
     */
    private void setPropertyFromNodeIfNotPresent(String propertyName) throws RepositoryException {
        if (item.hasProperty(propertyName) && Strings.isBlank((String) item.getProperty(propertyName))) {
            item.setProperty(propertyName, node.getProperty(propertyName).getString());
        }
    }

    /**
     * Stores the content under $data. The stream is closed in the finally block even when creating
     * the binary fails.
     */
    private void writeBinaryData(InputStream dataInput) throws RepositoryException {
        try {
            final Binary binary = session.getValueFactory().createBinary(dataInput);
            node.setProperty("$data", binary);
        } finally {
            Closeables.closeQuietly(dataInput);
        }
    }

    /**
     * Transient properties are never stored. A null value removes the node property, so clearing a
     * value on the item clears it in the repository. Any other value is dispatched on its kind,
     * and kinds not listed raise IllegalArgumentException.
     */
    private void copyValuesIntoNode() throws RepositoryException {
        final Descriptor ciDescriptor = DescriptorRegistry.getDescriptor(item.getType());
        final Stream<PropertyDescriptor> propertyDescriptors = ciDescriptor.getPropertyDescriptors().stream()
                .filter(descriptor -> !descriptor.isTransient());
        for (PropertyDescriptor pd : propertyDescriptors.collect(Collectors.toList())) {
            if (pd.get(item) == null) {
                removePropertyFromNode(pd);
                continue;
            }
            // Password values are masked in the trace log.
            logger.trace("Writing property [{}] with value [{}]", pd.getFqn(), pd.isPassword() ? "********" : pd.get(item));

            switch (pd.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                    copyPrimitivePropertyIntoNode(pd);
                    break;
                case DATE:
                    // The date is placed in a UTC calendar, so the stored JCR date carries the UTC
                    // zone.
                    final Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    cal.setTime((Date) pd.get(item));
                    node.setProperty(pd.getName(), session.getValueFactory().createValue(cal));
                    break;
                case SET_OF_STRING:
                    copyCollectionOfStringsPropertyIntoNode(pd);
                    break;
                case SET_OF_CI:
                    copyCollectionOfConfigurationItemsPropertyIntoNode(pd);
                    break;
                case LIST_OF_STRING:
                    copyCollectionOfStringsPropertyIntoNode(pd);
                    break;
                case LIST_OF_CI:
                    copyCollectionOfConfigurationItemsPropertyIntoNode(pd);
                    break;
                case CI:
                    copyConfigurationItemPropertyIntoNode(pd);
                    break;
                case MAP_STRING_STRING:
                    copyMapPropertyIntoNode(pd);
                    break;
                default:
                    throw new IllegalArgumentException("Cannot convert property " + pd.getName() + " because it is of unsupported kind " + pd.getKind());
            }
        }
    }

    /**
     * Password maps are encrypted as a whole view. Each value is then turned into a string by
     * StringValueConverter with the encrypter, and JcrUtils.writeMap stores the map under the
     * property name.
     */
    private void copyMapPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        MapStringStringView value = MapStringStringView.from((Map<String, String>) pd.get(item));
        if (pd.isPassword()) {
            value = value.encrypt();
        }
        Map<String, String> toWrite = value.getWrapped()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> StringValueConverter.valueToString(passwordEncrypter).apply(e.getValue())));
        JcrUtils.writeMap(node, pd.getName(), toWrite);
    }

    /**
     * One timestamp serves both created and modified, so a new node gets equal values. The created
     * fields are set before the modified ones so that they can inherit the previous $creatingUser
     * and $lastModified rather than the new ones. CI attributes are read back from the node last.
     */
    private void copyMetadata() throws RepositoryException {
        logger.trace("Writing metadata for CI [{}]", item.getId());
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        setCreatedByMetadata();
        setCreatedAtMetadata(now);
        setLastModifiedByMetadata();
        setLastModifiedAtMetadata(now);
        if (item instanceof BaseConfigurationItem) {
            ((BaseConfigurationItem) item).set$ciAttributes(NodeUtils.readCiAttributes(node));
        }
    }

    /**
     * Converts the Joda instant to a UTC Calendar through epoch milliseconds, without changing the
     * instant.
     */
    private Calendar toCal(DateTime dt) {
        final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(dt.getMillis());
        return utc;
    }

    private void setLastModifiedAtMetadata(DateTime now) throws RepositoryException {
        node.setProperty("$lastModified", toCal(now));
    }

    /**
     * The last modifier is stored under $creatingUser, which setCreatedByMetadata reads as the
     * earlier modifier when $createdBy is missing.
     */
    private void setLastModifiedByMetadata() throws RepositoryException {
        node.setProperty("$creatingUser", Permissions.getAuthenticatedUserName());
    }

    /**
     * Written once: a node that already has $createdBy keeps it. A node without it takes the
     * previous $creatingUser if present, and otherwise the current user.
     */
    private void setCreatedByMetadata() throws RepositoryException {
        if (!node.hasProperty("$createdBy")) {
            String username = Permissions.getAuthenticatedUserName();
            if (node.hasProperty("$creatingUser"))
                username = node.getProperty("$creatingUser").getString();
            node.setProperty("$createdBy", username);
        }
    }

    /**
     * Written once: a node without $createdAt takes its previous $lastModified if present, and
     * otherwise the current time.
     */
    private void setCreatedAtMetadata(DateTime now) throws RepositoryException {
        if (!node.hasProperty("$createdAt")) {
            Calendar when = toCal(now);
            if (node.hasProperty("$lastModified"))
                when = node.getProperty("$lastModified").getDate();
            node.setProperty("$createdAt", when);
        }
    }

    /**
     * Removing a property the node does not have is a no-op.
     */
    private void removePropertyFromNode(PropertyDescriptor pd) throws RepositoryException {
        try {
            node.getProperty(pd.getName()).remove();
        } catch (PathNotFoundException pnfe) {
            // ignore
        }
    }

    /**
     * Values are stored through toString(). Only STRING-kind passwords go through ensureEncrypted;
     * booleans, integers and enums are stored as given.
     */
    private void copyPrimitivePropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        String valueAsString = pd.get(item).toString();
        if (pd.getKind() == PropertyKind.STRING && pd.isPassword()) {
            valueAsString = passwordEncrypter.ensureEncrypted(valueAsString);
        }
        node.setProperty(pd.getName(), valueAsString);
    }

    /**
     * Accepts an existing string view or wraps a Set or List, and each element must be a
     * StringValue. An existing single-valued property is removed, because JCR refuses to set an
     * array on a single-valued property. An empty collection removes the property and writes
     * nothing, so empty and null both leave no property.
     */
    private void copyCollectionOfStringsPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        ValueFactory valueFactory = session.getValueFactory();
        StringValueConverter converter = new StringValueConverter(passwordEncrypter);
        Object o = convertObjectValueToCollection(pd, pd.get(item));
        List<Value> jcrValueList = new ArrayList<>();
        AbstractStringView view = o instanceof AbstractStringView ? (AbstractStringView) o :
                o instanceof Set ? SetOfStringView.from((Set<String>) o) : ListOfStringView.from((List<String>) o);
        if (pd.isPassword()) {
            view = view.encrypt();
        }
        for (Object element : view.getWrapped()) {
            if (!(element instanceof StringValue))
                throw new IllegalArgumentException("Element in property " + pd.getName() + " of configuration item " + item.getId() + " is not a StringValue: " + element);
            final StringValue stringValue = (StringValue) element;
            jcrValueList.add(valueFactory.createValue(converter.convert(stringValue)));
        }

        Value[] jcrValues = jcrValueList.toArray(new Value[jcrValueList.size()]);
        if (node.hasProperty(pd.getName())) {
            final Property property = node.getProperty(pd.getName());
            if (!property.isMultiple() || jcrValues.length == 0)
                property.remove();
        }
        if (jcrValues.length > 0) node.setProperty(pd.getName(), jcrValues);
    }

    /**
     * Containment references are skipped, since the child node itself holds the relation.
     * session.getNode throws PathNotFoundException if the referenced item is not stored.
     */
    private void copyConfigurationItemPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        if (pd.isAsContainment()) return;
        final String referencedCiId = ((ConfigurationItem) pd.get(item)).getId();
        Node referencedCi = session.getNode(PathHelper.getAbsolutePathFromId(referencedCiId));
        node.setProperty(pd.getName(), referencedCi);
    }

    /**
     * As-containment lists accept only children of this item's node, and anything else raises
     * IncorrectArgumentException. References already on the node that the item lacks are appended
     * after the item's own order. Example: item [A,B] and node [B,C] give [A,B,C]. The property is
     * then rewritten whole as REFERENCE, and no property remains when the list is empty.
     */
    private void copyCollectionOfConfigurationItemsPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        // as-containment sets of CIs are not written
        if (pd.isAsContainment() && (pd.getKind() == PropertyKind.SET_OF_CI))
            return;

        Collection<?> valueAsCollection = convertObjectValueToCollection(pd, pd.get(item));
        Set<String> set = new LinkedHashSet<>();
        List<Value> jcrReferenceList = new ArrayList<>();

        for (Object each : valueAsCollection) {
            if (!(each instanceof ConfigurationItem))
                throw new IllegalArgumentException("Element in property " + pd.getName() + " of repository entity " + item.getId() + " is not a ConfigurationItem: " + each);

            final String referencedCiId = ((ConfigurationItem) each).getId();
            // The returned flag is ignored here, so duplicates in the item's own list are kept.
            // The set only blocks stored references from being appended twice.
            set.add(referencedCiId);
            Node referencedCi = session.getNode(PathHelper.getAbsolutePathFromId(referencedCiId));

            if (pd.isAsContainment() && !referencedCi.getParent().getPath().equals(PathHelper.getAbsolutePathFromId(item.getId())))
                throw new Checks.IncorrectArgumentException("Cannot add [%s] to property [%s] of item [%s], as it is not contained by it.", referencedCiId, pd.getName(), item.getId());

            jcrReferenceList.add(session.getValueFactory().createValue(referencedCi));
        }

        // Combine the references already stored on the node with the ones set on this CI.
        if (pd.isAsContainment() && (pd.getKind() == PropertyKind.LIST_OF_CI)) {
            final Map<String, Node> referencesFromProperty = getReferencesFromProperty(node, pd.getName());
            for (String s : referencesFromProperty.keySet()) {
                // preserves order
                if (set.add(PathHelper.getIdFromAbsolutePath(s))) {
                    jcrReferenceList.add(session.getValueFactory().createValue(referencesFromProperty.get(s)));
                }
            }
        }

        Value[] jcrReferenceValues = jcrReferenceList.toArray(new Value[jcrReferenceList.size()]);

        if (node.hasProperty(pd.getName())) {
            node.getProperty(pd.getName()).remove();
        }
        // If there are no references... no property
        if (jcrReferenceValues.length > 0) {
            node.setProperty(pd.getName(), jcrReferenceValues, PropertyType.REFERENCE);
        }
    }

    /**
     * Null never arrives here, because copyValuesIntoNode handles null values before dispatching.
     */
    private Collection<?> convertObjectValueToCollection(PropertyDescriptor pd, Object value) {
        if (!(value instanceof Collection)) {
            throw new IllegalArgumentException("Property " + pd.getName() + " of repository entity " + item.getId() + " is not a Collection: " + value);
        }
        return (Collection<?>) value;
    }

    /**
     * Keeps the parent's LIST_OF_CI containment property in step with its children. Nothing is
     * done for a parent that is the root, or whose type has no such property for this item's type.
     * An already listed child keeps its position in the LinkedHashMap, and a new child is appended
     * at the end.
     */
    private void updateParentForListAsContainmentRelation() throws RepositoryException {
        final Node parent = node.getParent();
        if (parent.getPath().equals(session.getRootNode().getPath())) return;

        final Type parentType = NodeUtils.typeOf(parent);
        final PropertyDescriptor pd = NodeUtils.findContainmentListProperty(parentType, item.getType());
        if (pd == null) return;
        logger.trace("Updating parent for LIST_OF_CI as-containment relation for CI [{}]", item.getId());

        final String referencingPropertyName = pd.getName();
        final Map<String, Node> nodes = getReferencesFromProperty(parent, referencingPropertyName);
        nodes.put(node.getPath(), node);

        List<Value> values = new ArrayList<>();
        for (Node n : nodes.values()) {
            values.add(session.getValueFactory().createValue(n));
        }

        parent.setProperty(referencingPropertyName, values.toArray(new Value[values.size()]), PropertyType.REFERENCE);
    }

    /**
     * Returns the referenced nodes keyed by path in stored order, with repeated paths collapsed
     * into one entry. An absent property gives an empty map. Each value is resolved through
     * NodeUtils.getReferencedCiNode.
     */
    private Map<String, Node> getReferencesFromProperty(Node node, String propertyName) throws RepositoryException {
        Map<String, Node> nodes = new LinkedHashMap<>();
        if (node.hasProperty(propertyName)) {
            Property referencingProperty = node.getProperty(propertyName);
            for (Value value : referencingProperty.getValues()) {

                Node referencedCiNode = NodeUtils.getReferencedCiNode(node, value, session);
                nodes.put(referencedCiNode.getPath(), referencedCiNode);
            }
        }
        return nodes;
    }

}
