/*
 * Keeps roles and their principal assignments as properties on two repository nodes. The roles
 * node maps a numeric id to a role name, and the assignments node maps an escaped principal name
 * to a joined list of role ids. Reads build roles from the roles node and then attach principals
 * by looking up each stored id. Writes replace both nodes in one session, roles first so that new
 * roles have ids before assignments refer to them. Id allocation uses a static counter shared by
 * all instances and seeded once from the highest stored id.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.xlplatform.security.JcrLocalRoleService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;

public class JcrRoleService extends JcrLocalRoleService implements RoleService {
    /**
     * A value of -1 means the counter is not yet seeded from the repository. After seeding it only
     * grows, so ids handed out in this process are not reused even after the roles node is
     * cleared.
     */
    private static final AtomicInteger groupNumber = new AtomicInteger(-1);
    /**
     * Kept here as well as in the superclass so this class can run its own session callbacks.
     */
    private JcrTemplate jcrTemplate;
    private static final Logger logger = LoggerFactory.getLogger(JcrRoleService.class);

    @Autowired
    public JcrRoleService(JcrTemplate jcrTemplate) {
        super(jcrTemplate);
        this.jcrTemplate = jcrTemplate;
    }

    @Override
    public boolean roleExists(String roleName) {
        return false;
    }

    @Override
    public long countRoles(Number onConfigurationItem, String rolePattern) {
        return 0;
    }

    @Override
    public long countRoles(String onConfigurationItem, String rolePattern) {
        return 0;
    }

    @Override
    public List<Role> getRoles() {
        return getRoles(null, null, null);
    }

    @Override
    public List<Role> getRoles(String rolePattern, Paging paging, Ordering order) {
        return jcrTemplate.execute(this::readRoles);
    }

    @Override
    public List<Role> getRolesFor(String principal) {
        return getRolesFor(principal, null, null, null);
    }

    @Override
    public List<Role> readRoleAssignments(String rolePattern, Paging paging, Ordering order) {
        return jcrTemplate.execute(this::readRoleAssignments);
    }

    @Override
    public List<Role> readRoleAssignments(String onConfigurationItem) {
        return readRoleAssignments(onConfigurationItem, null, null, null);
    }

    @Override
    public void writeRoleAssignments(List<Role> roles) {
        // The roles must be written first because writeRoles assigns ids to new roles and
        // writeRoleAssignments then joins those ids. The save runs only after both nodes have been
        // rewritten.
        jcrTemplate.execute(session -> {
            writeRoles(session, roles);
            writeRoleAssignments(session, roles);
            session.save();
            return null;
        });
    }

    @Override
    public Role getRoleForRoleName(String roleName) {
        // The lookup is an exact, case-sensitive scan, and the first role with a matching name
        // wins.
        List<Role> roles = getRoles();
        for (Role role : roles) {
            if (role.getName().equals(roleName)) {
                return role;
            }
        }
        throw new NotFoundException("Could not find the role [%s]",roleName);
    }

    @Override
    public List<Role> readRoleAssignments() {
        return readRoleAssignments(null, null, null);
    }

    @Override
    public List<Role> getRolesFor(Authentication auth, String rolePattern, Paging paging, Ordering order) {
        // Every principal derived from the authentication is looked up, and their roles are
        // concatenated.
        Collection<String> principals = Permissions.authenticationToPrincipals(auth);
        return getRolesFor(principals);
    }

    @Override
    public List<Role> getRoles(String onConfigurationItem) {
        return getRoles(onConfigurationItem, null, null, null);
    }

    @Override
    public List<Role> getRolesFor(String principal, String rolePattern, Paging paging, Ordering order) {
        return getRolesFor(Collections.singletonList(principal));
    }

    @Override
    public List<Role> getRolesFor(Authentication auth) {
        return getRolesFor(auth, null, null, null);
    }

    @Override
    public String create(String name, String onConfigurationItem) {
        logger.warn("create method not implemented on JcrRoleService");
        throw new UnsupportedOperationException("Method call not implemented for JcrRoleService");
    }

    @Override
    public String createOrUpdateRole(Role role, String onConfigurationItem) {
        logger.warn("createOrUpdateRole method not implemented on JcrRoleService");
        throw new UnsupportedOperationException("Method call not implemented for JcrRoleService");
    }

    @Override
    public String rename(String name, String newName, String onConfigurationItem) {
        logger.warn("rename method not implemented on JcrRoleService");
        throw new UnsupportedOperationException("Method call not implemented for JcrRoleService");
    }

    @Override
    public void deleteByName(String name) {
        logger.warn("deleteByName method not implemented on JcrRoleService");
        throw new UnsupportedOperationException("Method call not implemented for JcrRoleService");
    }

    @Override
    public void deleteById(String roleId) {
        logger.warn("deleteById method not implemented on JcrRoleService");
        throw new UnsupportedOperationException("Method call not implemented for JcrRoleService");
    }

    private List<Role> readRoles(Session session) throws RepositoryException {
        Node node = session.getNode("/$configuration/roles");
        List<Role> roles = new ArrayList<Role>();

        // Each non-system property is one role, with the property name as the id and its value as
        // the name.
        JcrUtils.forEachNonJcrProperty(node, property -> {
            roles.add(new Role(property.getName(), property.getString()));
        });

        return roles;
    }

    private List<Role> readRoleAssignments(Session session) throws RepositoryException {
        Node node = session.getNode("/$configuration/roleAssignments");
        // getRoles runs in its own template execution, and its freshly built Role objects get
        // their principals filled in and are then returned.
        List<Role> roles = getRoles();
        Map<String,Role> lookup = JcrPermissions.buildLookupById(roles);

        JcrUtils.forEachNonJcrProperty(node, property -> {
            String principal = property.getName();
            // Names were escaped when written, so they are unescaped here to recover the original
            // principal.
            principal = JcrUtils.unescapeIllegalJcrChars(principal);
            // A principal stored with ids for roles A and B is added to the principal sets of both
            // A and B.
            for (String role : JcrPermissions.splitIds(property.getString())) {
                lookup.get(role).getPrincipals().add(principal);
            }
        });
        return roles;
    }

    private void writeRoles(Session session, List<Role> roles) throws RepositoryException {
        Node node = session.getNode("/$configuration/roles");
        // Lazily continue numbering after the highest role id already stored
        if (groupNumber.get() == -1) {
            groupNumber.compareAndSet(-1, readMaxRole(node) + 1);
        }

        // The clear must come after readMaxRole. Otherwise the maximum would be read from an empty
        // node and numbering would restart at 0.
        JcrUtils.clearProperties(node);

        for (Role role : roles) {
            // A null or "-1" id marks a new role. It takes the next counter value, and that id is
            // written back into the caller's Role object.
            if (role.getId() == null || role.getId().equals("-1")) {
                role.setId(String.valueOf(groupNumber.getAndIncrement()));
            }
            node.setProperty(role.getId(), role.getName());
        }
    }

    private int readMaxRole(Node node) throws RepositoryException {
        // A one-element array lets the lambda update the running maximum. An empty node yields -1,
        // so seeding then starts at 0. A property name that is not an integer makes parseInt throw
        // NumberFormatException.
        int[] maxRole = {-1};
        JcrUtils.forEachNonJcrProperty(node, property -> {
            int id = Integer.parseInt(property.getName());
            if (id > maxRole[0]) {
                maxRole[0] = id;
            }
        });
        return maxRole[0];
    }

    private List<Role> getRolesFor(final Collection<String> principals) {
        return jcrTemplate.execute(session -> principalsToRoles(session, principals));
    }

    private List<Role> principalsToRoles(Session session, Collection<String> principals) throws RepositoryException {
        Node node = session.getNode("/$configuration/roleAssignments");
        Map<String, Role> lookup = JcrPermissions.buildLookupById(getRoles());

        List<Role> roles = new ArrayList<Role>();
        for (String principal : principals) {
            // The principal is escaped the same way writeRoleAssignments stores it, so that the
            // property names match.
            principal = JcrUtils.escapeIllegalJcrChars(principal);
            if (node.hasProperty(principal)) {
                Property property = node.getProperty(principal);

                // A principal with no stored property adds nothing. A role held by several of the
                // given principals is added once for each of them.
                roles.addAll(JcrPermissions.splitIds(property.getString()).stream()
                        .map(lookup::get)
                        .collect(Collectors.toList()));
            }
        }
        logger.trace("Found roles {} for principals {}", roles, principals);
        return roles;
    }

    private void writeRoleAssignments(Session session, List<Role> roles) throws RepositoryException {
        Node node = session.getNode("/$configuration/roleAssignments");
        // Assignments are rebuilt only from the roles argument, so any principal not listed in
        // some role loses its property.
        JcrUtils.clearProperties(node);

        Map<String, List<Role>> principalRole = buildMap(roles);
        for (String principal : principalRole.keySet()) {
            // Each principal's role ids are joined into one property value in the order of the
            // roles list.
            node.setProperty(JcrUtils.escapeIllegalJcrChars(principal), JcrPermissions.joinIds(principalRole.get(principal).stream().map(Role::getId)));
        }
    }

    /**
     * Inverts role to principals into principal to roles. For example, roles A{alice, bob} and
     * B{bob} give alice→[A] and bob→[A, B]. Because it is a HashMap, the order in which principals
     * are written is not defined.
     */
    private Map<String, List<Role>> buildMap(List<Role> roles) {
        Map<String, List<Role>> principalToRoles = new HashMap<String, List<Role>>();
        for (Role role : roles) {
            for (String principal : role.getPrincipals()) {
                principalToRoles.computeIfAbsent(principal, p -> new ArrayList<>()).add(role);
            }
        }
        return principalToRoles;
    }
}
