/*
 * Runs the inherited RoleService test cases against a JCR-backed service. One Jackrabbit
 * repository is booted in a temporary folder before the class runs and is shut down after it. Each
 * getRoleService call wraps the shared template in a new JcrRoleService.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.test.jcr.JackrabbitRepositoryProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

public class JcrRoleServiceTest extends RoleServiceTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static final JackrabbitRepositoryProvider provider = new JackrabbitRepositoryProvider();
    private static JcrTemplate jcrTemplate;

    @BeforeClass
    public static void boot() throws Exception {
        // Repository settings come from the loaded configuration, with repositoryHome pointed at
        // the class-wide temporary folder. JUnit applies the class rule around BeforeClass, so the
        // folder already exists at this point.
        XlRepositoryConfig config = JackrabbitRepositoryProvider.settings(home.getRoot());
        jcrTemplate = new JcrTemplate(provider.boot(config), config.credentials());
    }

    @AfterClass
    public static void shutdown() {
        provider.shutdown();
    }

    @Override
    protected RoleService getRoleService() {
        return new JcrRoleService(jcrTemplate);
    }
}
