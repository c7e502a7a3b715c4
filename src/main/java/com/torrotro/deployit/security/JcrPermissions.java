/*
 * Static helpers that the permission checker, editor and lister share for the storage format and
 * the tree walk. Assignments live in one map property, securityPermissions, that maps each
 * permission name to role ids joined with commas, and splitIds and joinIds convert between that
 * string and a list. Other helpers turn roles into ids or id lookups, split an item id into its
 * ancestor ids, and test whether a node's recorded type is Securable.
 */
package com.torrotro.deployit.security;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.PathHelper;
import com.torrotro.deployit.repository.core.Securable;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcrPermissions {
    private final static Logger logger = LoggerFactory.getLogger(JcrPermissions.class);

    /**
     * Null gives an empty list, and StringTokenizer drops empty pieces, so "r1,,r2," yields [r1,
     * r2]; spaces are kept, so "r1, r2" yields "r1" and " r2".
     */
    public static List<String> splitIds(String principals) {
        List<String> split = new ArrayList<>();
        if (principals == null) {
            return split;
        }
        StringTokenizer tokens = new StringTokenizer(principals, ",");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (!token.isEmpty()) {
                split.add(token);
            }
        }
        return split;
    }

    public static String joinIds(Collection<String> ids) {
        return joinIds(ids.stream());
    }

    /**
     * An empty stream gives an empty string; this is the inverse of splitIds as long as no id is
     * empty or contains a comma.
     */
    public static String joinIds(Stream<String> roles) {
        return roles.collect(Collectors.joining(","));
    }

    /**
     * Null ids pass through as null entries.
     */
    static List<String> rolesToIds(Iterable<? extends Role> roles) {
        return StreamSupport.stream(roles.spliterator(), false)
            .map(Role::getId).collect(Collectors.toList());
    }

    public static Map<String, Role> buildLookupById(List<Role> roles) {
        // A null id is keyed as the empty string; two roles with the same key make
        // Collectors.toMap throw IllegalStateException.
        return roles.stream().collect(Collectors.toMap(r -> Optional.ofNullable(r.getId()).orElse(""), Function.identity()));
    }

    public static Map<String, Role> buildLookupByName(List<Role> roles) {
        return roles.stream().collect(Collectors.toMap(r -> Optional.ofNullable(r.getName()).orElse(""), Function.identity()));
    }

    static List<String> getFullTreeAsSeparateNodesInChildToRootOrder(final String onConfigurationItem) {
        final ArrayList<String> list = new ArrayList<>();
        // Each '/' adds the prefix before it: "Applications/Dir/App" adds "Applications", then
        // "Applications/Dir", then the full id, and the reversal puts the full id first. An id
        // without '/' yields just itself, and a null id throws on indexOf.
        for (int index = onConfigurationItem.indexOf('/'); index > -1; index = onConfigurationItem.indexOf('/', index + 1)) {
            list.add(onConfigurationItem.substring(0, index));
        }
        list.add(onConfigurationItem);
        Collections.reverse(list);
        logger.debug("Split off tree: {} to {}", onConfigurationItem, list);
        return list;
    }

    static Node readSecurable(final String securable, Session session) throws RepositoryException {
        final Node node = session.getNode(PathHelper.getAbsolutePathFromId(securable));
        checkSecurable(node);
        return node;
    }

    static void checkSecurable(final Node node) throws RepositoryException {
        // The type is read here only for the error message; isSecurable reads it again.
        String type = node.getProperty("$configuration.item.type").getString();
        Checks.checkArgument(isSecurable(node),
                "Cannot set permission on [%s] because it is not Securable [%s]",
                PathHelper.getIdFromAbsolutePath(node.getPath()), type);
    }

    static boolean isSecurable(final Node node) throws RepositoryException {
        String type = node.getProperty("$configuration.item.type").getString();
        // Per the JCR API, getProperty throws for a node lacking the item type property, so this
        // test only suits configuration item nodes.
        return Type.valueOf(type).isSubTypeOf(Type.valueOf(Securable.class));
    }



    /**
     * Reads a {@link Map} from the <code>securityPermissions</code> property on the supplied node.
     * @param s the node to read from
     * @return the map, empty when the property is not set
     */
    static Map<String, String> readPermissionMap(Node s) throws RepositoryException {
        // A new, empty HashMap is returned when the property is missing, so callers can test
        // isEmpty to detect unset permissions.
        Map<String, String> permissions = Maps.newHashMap();
        if(s.hasProperty("securityPermissions")) {
            Property securityPermissions = s.getProperty("securityPermissions");
            permissions = JcrUtils.readMap(securityPermissions);
        }
        return permissions;
    }

    /**
     * Writes a {@link Map} into the property <code>securityPermissions</code> on the supplied node.
     * @param s the node to write to
     * @param permissions the permissions map
     */
    static void writePermissionMap(Node s, Map<String, String> permissions) throws RepositoryException {
        JcrUtils.writeMap(s, "securityPermissions", permissions);
    }
    
    public static Collection<Permission> notApplicableTo(Collection<Permission> values, final String id ) {
        // Collections2.filter returns a live view, so isApplicableTo runs again each time the
        // result is traversed.
        return Collections2.filter(values, input -> !input.isApplicableTo(id));
    }

}
