/*
 * Tests the repository resource against a JCR test repository: how queryV2 orders and pages
 * SampleCi results, and which permission delete demands depending on where the CI lives. Class
 * setup wires a JcrRoleService into the SecurityServiceLocator so permission checks read roles
 * from the same repository, grants the deployer role import-remove on Applications only, and
 * creates the CIs both tests read. The resource, the locator and the logged-in user are static and
 * shared; each delete check sets its own user, and forgetServices empties the locator after the
 * class.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Lists;
import com.torrotro.deployit.core.ordering.ConfigurationItemIdComparator;
import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.JcrRepositoryTestBase;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.security.JcrPermissionChecker;
import com.torrotro.deployit.security.JcrPermissionEditor;
import com.torrotro.deployit.security.JcrRoleService;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.SecurityServiceLocator;
import com.torrotro.deployit.security.SecurityTemplate;
import com.torrotro.deployit.security.TestPermissions;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xldeploy.packager.SourceArtifactEnricher;
import com.torrotro.xlplatform.xlrepository.tck.cis.SampleCi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.ForbiddenException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;

import static com.torrotro.deployit.repository.cis.TestCis.ci;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DeployitRepositoryResourceTest extends JcrRepositoryTestBase {

    private static DeployitRepositoryResource resource;

    @BeforeClass
    public static void resource() {
        JcrRoleService roleService = new JcrRoleService(jcrTemplate);
        // The new locator is discarded; its construction is what hands the enforcer and role
        // service to later lookups.
        new SecurityServiceLocator(new PermissionEnforcer(new JcrPermissionChecker(jcrTemplate, roleService), roleService), roleService);
        resource = new DeployitRepositoryResource(repository, new Validator(), new RoleService(), null,
                new ConfigurationItemIdComparator(), new SourceArtifactEnricher(), new ArrayList<>());

        // The deployer may remove imported applications, and no more.
        Role deployer = new Role("deployer").withPrincipals("deployer");
        roleService.writeRoleAssignments(Lists.newArrayList(deployer));
        // The grant below runs as admin; later tests replace this user.
        SecurityTemplate.setAuthentication(new TestingAuthenticationToken("admin", "admin", "ROLE_ADMIN"));
        // Applications is the only grant, so the deployer holds nothing on Infrastructure.
        new TestPermissions(roleService, new JcrPermissionEditor(jcrTemplate, roleService)).grant(DeployitPermissions.IMPORT_REMOVE, deployer, "Applications");

        // One SampleCi sits directly under Infrastructure and one inside a directory, so parent
        // and id-pattern queries give different results; the two application directories give one
        // allowed delete and one refused delete.
        repository.create(ci(new SampleCi(), "Infrastructure/b"), ci(new Directory(), "Infrastructure/x-dir"), ci(new SampleCi(), "Infrastructure/x-dir/a"),
                ci(new Directory(), "Applications/imported"), ci(new Directory(), "Applications/other"));
    }

    @AfterClass
    public static void forgetServices() {
        // Clears the registered services so that other test classes do not see these ones.
        new SecurityServiceLocator(null, null);
    }

    private static List<String> query(long page, long resultsPerPage) {
        return ids(resource.queryV2(Type.valueOf(SampleCi.class), null, "Infrastructure", null, null, null, null, page, resultsPerPage));
    }

    private static List<String> ids(List<ConfigurationItemId> result) {
        return result.stream().map(ConfigurationItemId::getId).collect(Collectors.toList());
    }

    @Test
    public void queryWithoutPagingIsSortedByIdAndWithPagingKeepsTheQueryOrder() {
        // Unpaged (0, 0) results are sorted by id, and "Infrastructure/b" sorts before
        // "Infrastructure/x-dir/a"; paged results instead put a before b, and page 1 of size 1 is
        // the second entry, b.
        assertEquals(Arrays.asList("Infrastructure/b", "Infrastructure/x-dir/a"), query(0, 0));
        // the query orders by name
        assertEquals(Arrays.asList("Infrastructure/x-dir/a", "Infrastructure/b"), query(0, 10));
        assertEquals(Arrays.asList("Infrastructure/b"), query(1, 1));
        // With the patterns "%" and "%dir/%", only the nested CI matches.
        assertEquals(Arrays.asList("Infrastructure/x-dir/a"), ids(resource.queryV2(null, null, null, "%", "%dir/%", null, null, 0, -1)));
        // pages of an id pattern are taken from its matches
        assertEquals(Arrays.asList("Infrastructure/b"), ids(resource.queryV2(null, null, "Infrastructure", null, "%/b", null, null, 0, 1)));
    }

    @Test
    public void deleteAsksForImportRemoveWhereItAppliesAndEditRepoElsewhere() {
        SecurityTemplate.setAuthentication(new TestingAuthenticationToken("deployer", "deployer"));
        resource.delete("Applications/imported");
        assertFalse(repository.exists("Applications/imported"));
        // The deployer's grant stops at Applications, so deleting under Infrastructure is refused
        // for lack of repo#edit.
        assertRefused("Infrastructure/b");

        SecurityTemplate.setAuthentication(new TestingAuthenticationToken("nobody", "nobody"));
        // A user with no role is refused under Applications too, this time for lack of
        // import-remove.
        assertRefused("Applications/other");
    }

    /**
     * Passes only when delete throws ForbiddenException naming the permission expected for the
     * id's root, and the CI is still there afterwards.
     */
    private static void assertRefused(String id) {
        try {
            resource.delete(id);
            fail("Deleting " + id + " was not refused");
        } catch (ForbiddenException expected) {
            assertTrue(expected.getMessage().contains(id.startsWith("Applications") ? DeployitPermissions.IMPORT_REMOVE.getPermissionName() : PlatformPermissions.EDIT_REPO.getPermissionName()));
        }
        assertTrue(repository.exists(id));
    }
}
