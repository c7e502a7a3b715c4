/*
 * Runs the inherited PermissionEnforcerTest cases against a real Jackrabbit repository and adds
 * checks on listing, refusing and reading back permissions. boot starts the repository and creates
 * four CIs through JcrRepositoryService. Each test instance copies those CIs into the envGroup,
 * envDept, environment and appGroup fields inherited from PermissionEnforcerTest and builds its
 * own role service, checker and editor on the shared jcrTemplate. After each test the CIs are
 * deleted and recreated, so the next instance's initializer picks up the fresh objects.
 */
package com.torrotro.deployit.security;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.security.permission.PlatformTestPermissions;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.test.RandomPasswordEncrypterProvider;
import com.torrotro.xlplatform.test.jcr.JackrabbitRepositoryProvider;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.authentication.TestingAuthenticationToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The kit on Jackrabbit, with Directory and Environment CIs that the repository service created.
 */
public class JcrPermissionEnforcerTest extends PermissionEnforcerTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static final JackrabbitRepositoryProvider provider = new JackrabbitRepositoryProvider();
    private static JcrTemplate jcrTemplate;
    private static JcrRepositoryService repositoryService;
    private static Directory envGroupCi, envDeptCi, appGroupCi;
    private static Environment environmentCi;

    /**
     * Instance fields are built when JUnit creates each test instance, which happens after boot
     * has set jcrTemplate; built any earlier, they would get null.
     */
    private final JcrRoleService roleService = new JcrRoleService(jcrTemplate);
    private final JcrPermissionChecker checker = new JcrPermissionChecker(jcrTemplate, roleService);
    private final JcrPermissionEditor editor = new JcrPermissionEditor(jcrTemplate, roleService);

    @BeforeClass
    public static void boot() throws Exception {
        LocalBooter.boot();
        XlRepositoryConfig config = JackrabbitRepositoryProvider.settings(home.getRoot());
        jcrTemplate = new JcrTemplate(provider.boot(config), config.credentials());
        repositoryService = new JcrRepositoryService(jcrTemplate, new RandomPasswordEncrypterProvider().randomPassword(), new LicenseService());
        repositoryService.initializeLicenseValidator();
        createCis();
    }

    private static void createCis() {
        // Created in one call with parents listed first: group, then dept, then the Environment
        // inside them, plus a Directory under Applications.
        envGroupCi = ci(new Directory(), "Environments/group");
        envDeptCi = ci(new Directory(), "Environments/group/dept");
        environmentCi = ci(new Environment(), "Environments/group/dept/env");
        appGroupCi = ci(new Directory(), "Applications/group");
        repositoryService.create(envGroupCi, envDeptCi, environmentCi, appGroupCi);
    }

    private static <T extends ConfigurationItem> T ci(T ci, String id) {
        ci.setId(id);
        return ci;
    }

    /**
     * The kit leaves grants behind; the next test gets the CIs anew, without them.
     */
    @After
    public void recreateCis() {
        // Only the two top directories are deleted. createCis then recreates dept and the
        // Environment, which would collide if they had outlived their parent.
        repositoryService.delete(envGroup.getId(), appGroup.getId());
        createCis();
    }

    @AfterClass
    public static void shutdown() {
        // Runs before the provider shuts down and follows the locator that
        // permissionHelperTellsAnAdminFromAnotherUser builds from this class's checker and role
        // service.
        new SecurityServiceLocator(null, null);
        provider.shutdown();
    }

    {
        // Runs for each new instance, so every test sees the CIs that createCis made most
        // recently.
        envGroup = envGroupCi;
        envDept = envDeptCi;
        environment = environmentCi;
        appGroup = appGroupCi;
    }

    @Override
    protected RoleService getRoleService() {
        return roleService;
    }

    @Override
    protected PermissionChecker getPermissionChecker() {
        return checker;
    }

    @Override
    protected PermissionEditor getPermissionEditor() {
        return editor;
    }

    @Test
    public void listsTheGlobalAndTheCiPermissionsOfRoles() {
        Role devver = roleService.getRoleForRoleName("devver");
        Role admin = roleService.getRoleForRoleName("administrator");
        TestPermissions permissions = new TestPermissions(roleService, editor);
        // devver gets READ on dept, and administrator gets the test-only implicit read on the same
        // node.
        permissions.grant(PlatformPermissions.READ, devver, envDept.getId());
        permissions.grant(PlatformTestPermissions.IMPLICIT_READ, admin, envDept.getId());

        JcrPermissionLister lister = new JcrPermissionLister(jcrTemplate, repositoryService);
        // Results are keyed by CI id plus "global". For devver, global lists security#edit and
        // dept lists read. envGroup is present with an empty list, and the Environment below dept
        // does not appear at all.
        Map<String, List<String>> listed = lister.listPermissions(devver, null);
        assertEquals(Collections.singletonList("security#edit"), listed.get("global"));
        assertEquals(Collections.singletonList("read"), listed.get(envDept.getId()));
        assertEquals(Collections.emptyList(), listed.get(envGroup.getId()));
        assertFalse(listed.containsKey(environment.getId()));
        // The implicit read is listed under the name "implicit".
        assertEquals(Collections.singletonList("implicit"), lister.listPermissions(Collections.singletonList(admin), null).get(envDept.getId()));
        // listGlobalPermissions returns only the "global" key.
        assertEquals(Collections.singleton("global"), lister.listGlobalPermissions(Collections.singletonList(devver), null).keySet());
    }

    @Test
    public void refusesPermissionsThatDoNotApplyAndCisThatAreNotSecurable() {
        Role devver = roleService.getRoleForRoleName("devver");
        // Each pairing is refused: LOGIN on a directory, READ with no CI, and the implicit read on
        // an Applications directory.
        assertRefused(envGroup.getId(), devver, PlatformPermissions.LOGIN);
        assertRefused(null, devver, PlatformPermissions.READ);
        assertRefused(appGroup.getId(), devver, PlatformTestPermissions.IMPLICIT_READ);
        // Reading permissions on the Environment itself is refused.
        assertThrows(IncorrectArgumentException.class, () -> editor.readPermissions(environment.getId(), null, null, null));
    }

    private void assertRefused(String onConfigurationItem, Role role, Permission permission) {
        // Wraps one role and one permission into the map shape that editPermissions takes.
        Map<Role, Set<Permission>> permissions = ImmutableMap.of(role, Sets.newHashSet(permission));
        assertThrows(IncorrectArgumentException.class, () -> editor.editPermissions(onConfigurationItem, permissions));
    }

    @Test
    public void aPermissionStoredByItsNameReadsBackWithTheReadItImplies() {
        Role devver = roleService.getRoleForRoleName("devver");
        // Found by the name under which the repository stores it, before anything else uses it.
        Permission importRemove = Permission.find("import#remove");
        editor.editPermissions(appGroup.getId(), ImmutableMap.of(devver, Sets.newHashSet(importRemove)));
        // Reading back gives exactly the stored permission, with no READ entry added. Even so,
        // READ's handler reports permission on a path below appGroup.
        assertEquals(Collections.singleton(importRemove), editor.readPermissions(appGroup.getId(), null, null, null).get(devver));
        assertTrue(PlatformPermissions.READ.getPermissionHandler().hasPermission(appGroup.getId() + "/app"));
    }

    @Test
    public void permissionHelperTellsAnAdminFromAnotherUser() {
        new SecurityServiceLocator(new PermissionEnforcer(checker, roleService), roleService);
        Role devver = roleService.getRoleForRoleName("devver");
        // user-1 in group-1 is not an admin until ADMIN is granted to devver with no CI, and
        // afterwards it is. user-2 in group-2 stays a non-admin, while the ROLE_ADMIN authority
        // makes user-2 an admin without any grant.
        TestingAuthenticationToken inDevver = new TestingAuthenticationToken("user-1", "user-1", "group-1");
        assertFalse(PermissionHelper.isAdmin(inDevver));
        new TestPermissions(roleService, editor).grant(PlatformPermissions.ADMIN, devver, null);
        assertTrue(PermissionHelper.isAdmin(inDevver));
        assertFalse(PermissionHelper.isAdmin(new TestingAuthenticationToken("user-2", "user-2", "group-2")));
        assertTrue(PermissionHelper.isAdmin(new TestingAuthenticationToken("user-2", "user-2", "ROLE_ADMIN")));
    }
}
