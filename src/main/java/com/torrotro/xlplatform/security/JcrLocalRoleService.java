package com.torrotro.xlplatform.security;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.repository.PathHelper;
import com.torrotro.deployit.security.JcrPermissions;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.security.core.Authentication;

/**
 * Local roles: roles defined on a CI node, held by its principals and by the members of the global
 * roles it names. The node keeps them in three maps keyed by role id: the names, the principals and
 * the names of the member roles.
 */
public class JcrLocalRoleService {
    private static final String ROLES = "securityRoles";
    private static final String PRINCIPALS = "securityRolePrincipals";
    private static final String MEMBER_ROLES = "securityRoleRoles";

    private final JcrTemplate jcrTemplate;

    public JcrLocalRoleService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    public List<Role> getRoles(String onConfigurationItem, String rolePattern, Paging paging, Ordering order) {
        return jcrTemplate.execute(session -> readRoles(session, onConfigurationItem, false));
    }

    public List<Role> readRoleAssignments(String onConfigurationItem, String rolePattern, Paging paging, Ordering order) {
        return jcrTemplate.execute(session -> readRoles(session, onConfigurationItem, true));
    }

    /**
     * The local roles on the CI that one of the user's principals holds, or a member of one of his
     * global roles.
     */
    public List<Role> getRolesFor(Authentication auth, List<Role> allRoles, String onConfigurationItem) {
        Collection<String> principals = Permissions.authenticationToPrincipals(auth);
        List<String> roleNames = allRoles.stream().map(Role::getName).collect(Collectors.toList());
        return readRoleAssignments(onConfigurationItem, null, null, null).stream()
                .filter(role -> role.getPrincipals().stream().anyMatch(principals::contains)
                        || role.getRoles().stream().anyMatch(roleNames::contains))
                .collect(Collectors.toList());
    }

    /**
     * Replaces the local roles on the CI. A role without an id, or with "-1", gets a new one, unlike
     * any global role id.
     */
    public void writeRoleAssignments(String onConfigurationItem, List<Role> roles) {
        jcrTemplate.execute(session -> {
            Map<String, String> names = new LinkedHashMap<>();
            Map<String, String> principals = new LinkedHashMap<>();
            Map<String, String> memberRoles = new LinkedHashMap<>();
            for (Role role : roles) {
                if (role.getId() == null || role.getId().equals("-1")) {
                    role.setId(UUID.randomUUID().toString());
                }
                names.put(role.getId(), role.getName());
                principals.put(role.getId(), JcrPermissions.joinIds(role.getPrincipals()));
                memberRoles.put(role.getId(), JcrPermissions.joinIds(role.getRoles()));
            }
            Node node = session.getNode(PathHelper.getAbsolutePathFromId(onConfigurationItem));
            JcrUtils.writeMap(node, ROLES, names);
            JcrUtils.writeMap(node, PRINCIPALS, principals);
            JcrUtils.writeMap(node, MEMBER_ROLES, memberRoles);
            session.save();
            return null;
        });
    }

    private List<Role> readRoles(Session session, String onConfigurationItem, boolean withAssignments) throws RepositoryException {
        List<Role> roles = new ArrayList<>();
        Node node = session.getNode(PathHelper.getAbsolutePathFromId(onConfigurationItem));
        if (!node.hasProperty(ROLES)) {
            return roles;
        }
        Map<String, String> principals = JcrUtils.readMap(node.getProperty(PRINCIPALS));
        Map<String, String> memberRoles = JcrUtils.readMap(node.getProperty(MEMBER_ROLES));
        for (Map.Entry<String, String> entry : JcrUtils.readMap(node.getProperty(ROLES)).entrySet()) {
            Role role = new Role(entry.getKey(), entry.getValue());
            if (withAssignments) {
                role.getPrincipals().addAll(JcrPermissions.splitIds(principals.get(entry.getKey())));
                role.getRoles().addAll(JcrPermissions.splitIds(memberRoles.get(entry.getKey())));
            }
            roles.add(role);
        }
        return roles;
    }
}
