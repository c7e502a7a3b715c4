/*
 * Reads and replaces the role-to-permission assignments stored on one repository node, either the
 * global security node or a configuration item's node. On the node, a map goes from permission
 * name to a comma-joined list of role ids. Reading inverts this into a map from Role to its
 * permission set, and writing inverts it back. Reads resolve ids against the global roles plus the
 * roles defined at that node's path and drop ids they cannot resolve. Writes first reject
 * permissions not applicable to the item, then write and save within a single JcrTemplate session
 * callback.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.PathHelper;
import com.torrotro.deployit.repository.core.Securable;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JcrPermissionEditor implements PermissionEditor {
	/**
	 * Type that a node's recorded item type must extend before its permissions are read.
	 */
	private final static Type SECURABLE = Type.valueOf(Securable.class);
	private final JcrTemplate jcrTemplate;
    private final JcrRoleService roleService;
    
    @Autowired
	public JcrPermissionEditor(final JcrTemplate jcrTemplate, final JcrRoleService roleService) {
		this.jcrTemplate = jcrTemplate;
        this.roleService = roleService;
    }

	@Override
	public Map<Role, Set<Permission>> readPermissions(final String onConfigurationItem, final String rolePattern, 
			final Paging paging, final Ordering order) {
        final String absPath = getPath(onConfigurationItem);
        logger.debug("Reading permissions from [{}]", absPath);

        return jcrTemplate.execute(session -> internalReadPermissions(session, absPath));
    }

    @Override
    public void editPermissions(final String onConfigurationItem, final Map<Role, Set<Permission>> permissions) {
        final String absPath = getPath(onConfigurationItem);
        logger.debug("Going to write permissions {} to node [{}]", permissions, absPath);

        // Flattens every role's permission set into one list, keeping duplicates, so applicability
        // is tested for every permission requested for any role.
        List<Permission> ps = new ArrayList<>();
        permissions.values().forEach(ps::addAll);
        Collection<Permission> notApplicableTo = JcrPermissions.notApplicableTo(ps, onConfigurationItem);
        // The check sits before the session callback, so the node is only written after every
        // requested permission has passed the applicability test for this item.
        Checks.checkArgument(notApplicableTo.isEmpty(), "The permissions %s are not applicable to [%s]", notApplicableTo, onConfigurationItem);
        jcrTemplate.execute(session -> {
            internalWritePermissions(session, absPath, permissions);

            // The save happens in the same callback as the write, which persists the new map;
            // without it the change stays in the session only.
            session.save();
            return null;
        });
    }

    private Map<Role, Set<Permission>> internalReadPermissions(final Session session, final String absPath) throws RepositoryException {
        final Node node = readNode(session, absPath);
        checkType(node);

        final Map<Role, Set<Permission>> permissions = new HashMap<>();
        List<Role> roles = roleService.getRoles();
        // Global and path-local roles go into one list; the lookup built from it is keyed by id,
        // so an id present in both lists makes Collectors.toMap throw.
        roles.addAll(roleService.getRoles(absPath));
        
        final Map<String, Role> lookup = JcrPermissions.buildLookupById(roles);
        
        final Map<String, String> permissionEntries = JcrPermissions.readPermissionMap(node);
        
        logger.debug("Found permission entries on node: {}", permissionEntries);

        // Inverts name-to-ids into role-to-permissions: {read: "r1,r2", edit: "r1"} becomes r1 ->
        // {read, edit} and r2 -> {read}; ids with no matching role are skipped silently.
        for (Map.Entry<String, String> permissionRoles : permissionEntries.entrySet()) {
            final Permission p = Permission.find(permissionRoles.getKey());
            JcrPermissions.splitIds(permissionRoles.getValue()).stream()
                .filter(lookup::containsKey)
                .forEach(roleId -> permissions.computeIfAbsent(lookup.get(roleId), r -> new HashSet<>()).add(p));
        }
        logger.debug("Read from [{}] permissions {}", absPath, permissions);
        return permissions;
    }

	private void checkType(Node node) throws RepositoryException {
		// Nodes without the item type property are not type-checked.
		if (node.hasProperty("$configuration.item.type")) {
			Type type = Type.valueOf(node.getProperty("$configuration.item.type").getString());
			Checks.checkArgument(type.instanceOf(SECURABLE), "The type [%s] does not support security permissions, because it doesn't implement com.torrotro.deployit.repository.core.Securable", type);
		}
	}

    private void internalWritePermissions(final Session session, final String absPath, final Map<Role, Set<Permission>> permissions) throws RepositoryException {
        final Node node = readNode(session, absPath);

        // Groups by permission: r1 -> {read, edit} and r2 -> {read} become read -> [r1, r2] and
        // edit -> [r1]; a role with an empty set contributes nothing.
        final Map<Permission, List<Role>> permission2Roles = new HashMap<>();
        for (Map.Entry<Role, Set<Permission>> roleListEntry : permissions.entrySet()) {
            for (Permission permission : roleListEntry.getValue()) {
                permission2Roles.computeIfAbsent(permission, p -> new ArrayList<>()).add(roleListEntry.getKey());
            }
        }

        final Map<String, String> map = new HashMap<>();
        for (Permission permission : permission2Roles.keySet()) {
            final Collection<Role> roles = permission2Roles.get(permission);
            // The id order within each value follows the iteration order of the input map, so the
            // same assignment may be stored as "r1,r2" or "r2,r1".
            final String value = JcrPermissions.joinIds(JcrPermissions.rolesToIds(roles).stream());
            logger.debug("Going to write permission-roles: [{} -> {}]", permission, value);
            map.put(permission.getPermissionName(), value);
        }

        JcrPermissions.writePermissionMap(node, map);
    }

    private Node readNode(final Session session, final String absPath) throws RepositoryException {
        // The error message shows the id form of the path, not the absolute path.
        Checks.checkArgument(session.nodeExists(absPath),  "Couldn't find a node at [%s]", PathHelper.getIdFromAbsolutePath(absPath));
        return session.getNode(absPath);
    }

    private String getPath(final String id) {
        String path;
        // The id "global" and an empty id both address the security node, matching the "global"
        // key that JcrPermissionLister uses for that node.
        if (Strings.isEmpty(id) || "global".equals(id)) {
            path = "/$configuration/security";
        } else {
            path = PathHelper.getAbsolutePathFromId(id);
        }
        return path;
    }

    private final static Logger logger = LoggerFactory.getLogger(JcrPermissionEditor.class);
}
