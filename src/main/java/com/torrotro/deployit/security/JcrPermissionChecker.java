/*
 * Decides whether the current or a given authentication holds any of a list of permissions, either
 * globally or on one configuration item, by reading role-id lists stored on repository nodes. Each
 * check runs inside one JcrTemplate session callback. A global check reads only the security node.
 * An item check walks from the item's node toward the root and stops at the first existing,
 * securable node that has permission entries; that node's verdict decides. A role counts if it is
 * in the supplied list or among JcrRoleService's roles for that authentication at that node path,
 * and the multi-item variants throw instead of checking.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.PathHelper;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;

public class JcrPermissionChecker implements PermissionChecker {

	private JcrTemplate jcrTemplate;
    private JcrRoleService roleService;
	
	@Autowired
	public JcrPermissionChecker(final JcrTemplate jcrTemplate, JcrRoleService roleService) {
		this.jcrTemplate = jcrTemplate;
        this.roleService = roleService;
    }

    @Override
	public boolean checkPermission(final List<Permission> permissions, final String onConfigurationItem, final List<Role> allRoles) {
        return checkPermission(permissions, onConfigurationItem, allRoles, Permissions.getAuthentication());
    }

    @Override
    public boolean checkPermission(final List<Permission> permissions, final String onConfigurationItem, final List<Role> allRoles, final Authentication auth) {
        // Null and empty item ids both mean a global check; any other id takes the tree walk, so
        // the security node is never consulted for an item.
        return jcrTemplate.execute(session -> {
            if (Strings.nullToEmpty(onConfigurationItem).isEmpty()) {
                return checkGlobalPermission(session, permissions, allRoles, auth);
            } else {
                return checkCiPermission(session, permissions, onConfigurationItem, allRoles, auth);
            }
        });
    }

    private boolean checkGlobalPermission(final Session session, final List<Permission> permissions, final List<Role> allRoles, final Authentication authentication)
            throws RepositoryException {
        Node node = session.getNode("/$configuration/security");
        // An empty permission map on the security node comes back absent and ends up as a denial
        // below.
        Optional<Boolean> permissionOption = checkPermission(node, permissions, allRoles, authentication);
        if (permissionOption.isPresent()) {
            return permissionOption.get();
        }
        return false;
    }

    private boolean checkCiPermission(final Session session, final List<Permission> permissions,
            final String onConfigurationItem, final List<Role> allRoles, final Authentication auth)
            throws RepositoryException {
        // Paths come child first: for item "Applications/Dir/App" the walk checks App, then Dir,
        // then Applications, and the first node that decides wins, so permissions set on a child
        // override its parents.
        final List<String> nodes = nodesToInspect(onConfigurationItem);
        for (final String nodeId : nodes) {
            // Ancestor paths are derived from the id string and need not exist as nodes; missing
            // ones are skipped rather than read.
            if (!session.nodeExists(nodeId)) {
                continue;
            }
            final Optional<Boolean> ciPermissionOption = checkCiPermission(session.getNode(nodeId), permissions,
                    allRoles, auth);
            if (ciPermissionOption.isPresent()) {
                return ciPermissionOption.get();
            }
        }
        // Reached when no existing securable node on the path carries permissions: the default is
        // deny.
        return false;
    }

	private Optional<Boolean> checkCiPermission(Node node, List<Permission> permissions, List<Role> allRoles, Authentication auth) throws RepositoryException {
        // Non-securable nodes return absent even if they carry permission properties, so the walk
        // continues to the parent.
        if (!JcrPermissions.isSecurable(node)) {
            return Optional.absent();
        }
        return checkPermission(node, permissions, allRoles, auth);
    }


    private Optional<Boolean> checkPermission(final Node node, final List<Permission> allPermissions, final List<Role> allRoles) throws RepositoryException {
        return checkPermission(node, allPermissions, allRoles, Permissions.getAuthentication());
    }

    private Optional<Boolean> checkPermission(final Node node, final List<Permission> allPermissions, final List<Role> allRoles,
            final Authentication auth) throws RepositoryException {
        logger.debug("Trying to read permissions from [{}]", node.getPath());
        final Map<String, String> permissions = JcrPermissions.readPermissionMap(node);
        // Absent means undecided: the item walk moves to the parent node, while the global check
        // treats it as deny.
        if (permissions.isEmpty()) {
            logger.debug("[{}] has no permissions set, checking up the tree.", node.getPath());
            return Optional.absent();
        }
        logger.debug("[{}] has permissions enabled, which are: [{}]", node.getPath(), permissions);
        for (Permission permission : allPermissions) {
            if (permissions.containsKey(permission.getPermissionName())) {
                final List<String> permittedRoles = JcrPermissions.splitIds(permissions.get(permission.getPermissionName()));
                final List<String> allGlobalRoleIds = JcrPermissions.rolesToIds(allRoles);
                // Local roles come from JcrRoleService for this authentication at this node's
                // path, so a role assigned only within a subtree counts there.
                final List<String> allLocalRoleIds = JcrPermissions.rolesToIds(roleService.getRolesFor(auth, allRoles, node.getPath()));

                // A match of any one role on any one listed permission grants, so the listed
                // permissions are ORed.
                if (permittedRoles.stream().anyMatch(allGlobalRoleIds::contains)
                        || permittedRoles.stream().anyMatch(allLocalRoleIds::contains)) {
                    return Optional.of(true);
                }
            }
        }
        // A node with entries but no match denies outright and parents are not consulted: entries
        // {read: "r1"} with the user holding only r2 return false here even if the parent grants
        // read to r2.
        return Optional.of(false);
    }
    
    private List<String> nodesToInspect(String onConfigurationItem) {
        // Lists.transform yields a lazy view; copying it into a new list applies PathHelper once
        // per id.
        return Lists.newArrayList(Lists.transform(JcrPermissions.getFullTreeAsSeparateNodesInChildToRootOrder(onConfigurationItem), PathHelper::getAbsolutePathFromId));
    }


    @Override
    public Map<String, Boolean> checkPermission(List<Permission> permissions, List<String> onConfigurationItems,
    		final List<Role> allRoles) {
        throw new UnsupportedOperationException("Method not supported: JcrPermissionChecker::checkPermission(List<Permission>, List<String>, List<Role>)");
    }

    @Override
    public Map<String, Boolean> checkPermission(List<Permission> permissions, List<String> onConfigurationItems,
            List<Role> allRoles, Authentication auth) {
        throw new UnsupportedOperationException("Method not supported: JcrPermissionChecker::checkPermission(List<Permission>, List<String>, List<Role>, Authentication)");
    }

    private final static Logger logger = LoggerFactory.getLogger(JcrPermissionChecker.class);
}
