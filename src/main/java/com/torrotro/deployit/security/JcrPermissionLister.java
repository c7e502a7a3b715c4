/*
 * Lists which permission names a set of roles holds. Entries are keyed by "global" for the
 * security node and by item id for each securable configuration item. All reads happen in one
 * JcrTemplate session callback that fills a map created before it and returned after it. A
 * permission counts when any role id stored for it matches any id of the given roles. Only the
 * roles passed in are considered; no role lookup happens here.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.core.Securable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.beans.factory.annotation.Autowired;

public class JcrPermissionLister implements PermissionLister {
    
    private final JcrTemplate jcrTemplate;
    private final RepositoryService repositoryService;
    
    @Autowired
	public JcrPermissionLister(final JcrTemplate jcrTemplate, final RepositoryService repositoryService) {
		this.jcrTemplate = jcrTemplate;
        this.repositoryService = repositoryService;
    }

    @Override
    public Map<String, List<String>> listPermissions(final List<Role> roles, final Paging paging) {
        return listPermissions(roles, true);
    }

    @Override
    public Map<String, List<String>> listPermissions(final Role role, final Paging paging) {
        return listPermissions(Collections.singletonList(role), true);
    }
    
    @Override
    public Map<String, List<String>> listGlobalPermissions(final List<Role> roles, final Paging paging) {
        // Reads only the global entry and visits no item nodes.
        return listPermissions(roles, false);
    }

    private Map<String, List<String>> listPermissions(final List<Role> roles, boolean readCiLevelPermissions) {
        final Map<String, List<String>> permissions = new HashMap<>();
        // The callback returns nothing; results travel through the permissions map captured from
        // this method.
        jcrTemplate.execute(session -> {
            readGlobalPermissions(session, permissions, roles);
            if (readCiLevelPermissions) {
                readCiLevelPermissions(session, permissions, roles);
            }
            return null;
        });
        return permissions;
    }
    
    private void readCiLevelPermissions(Session session, Map<String, List<String>> permissionList, final List<Role> roles)
            throws RepositoryException {

        // Items come from a RepositoryService search by the Securable type, not from a tree walk;
        // readSecurable then checks each resolved node's type again.
        final List<ConfigurationItemData> cisWithPermissions = repositoryService.list(
                new SearchParameters().setType(Type.valueOf(Securable.class)));

        for (ConfigurationItemData ci : cisWithPermissions) {
            final Node s = JcrPermissions.readSecurable(ci.getId(), session);
            readPermissionsFromNode(permissionList, roles, ci.getId(), s);
        }
    }

    private static void readPermissionsFromNode(final Map<String, List<String>> permissionList,
            final List<? extends Role> roles, final String ci, final Node s) throws RepositoryException {
        final Map<String, String> permissions = JcrPermissions.readPermissionMap(s);
        final Stream<String> ps = permissions.entrySet().stream()
            .filter(e ->  checkAllowed(e.getValue(), roles))
            .map(Map.Entry::getKey);
        
        // computeIfAbsent creates the entry even when no permission matched, so every inspected
        // node appears in the result, possibly with an empty list.
        permissionList.computeIfAbsent(ci, id -> new ArrayList<>()).addAll(
                ps.collect(Collectors.toList()));
    }

    private static void readGlobalPermissions(Session session,
            final Map<String, List<String>> permissionList, final List<Role> roles) throws RepositoryException {
        
        final Node securityNode = session.getNode("/$configuration/security");
        readPermissionsFromNode(permissionList, roles, "global", securityNode);
    }
    
    private static boolean checkAllowed(final String allowedRoles, final List<? extends Role> principals) {
        final List<String> principalRoles = JcrPermissions.rolesToIds(principals);
        // Stored "r1,r3" with principal ids [r2, r3] matches on r3 and allows the permission.
        return JcrPermissions.splitIds(allowedRoles).stream().anyMatch(principalRoles::contains);
    }
}
