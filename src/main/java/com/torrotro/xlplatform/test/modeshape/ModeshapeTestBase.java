/*
 * Boots a local platform and a test ModeShape JCR repository once per test class, under both JUnit
 * and TestNG, and exposes the repository's template, service, password encrypter and CI helper as
 * static fields for subclasses. Teardown cleans and shuts down that repository and clears the
 * global service holder.
 */
package com.torrotro.xlplatform.test.modeshape;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlplatform.test.ci.CiHelper;
import com.torrotro.xlplatform.test.jcr.JcrTestHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public abstract class ModeshapeTestBase {

    /**
     * Static because the class-level setup and teardown hooks, which are static, set and read
     * them.
     */
    protected static JcrTestHelper jcrTestHelper;
    protected static JcrTemplate jcrTemplate;
    protected static PasswordEncrypter passwordEncrypter;
    protected static JcrRepositoryService repositoryService;
    protected static CiHelper ciHelper;

    @BeforeClass
    @org.testng.annotations.BeforeClass
    public static void initModeshapeRepository() {
        try {
            LocalBooter.bootWithoutGlobalContext();

            jcrTestHelper = new JcrTestHelper();

            jcrTestHelper.setupRepository(new TestModeshapeRepositoryBooter(), new TestModeshapeRepositoryConfig());

            // Template and service are read only after setupRepository has run.
            jcrTemplate = jcrTestHelper.getJcrTemplate();
            passwordEncrypter = PasswordEncrypter.getInstance();

            repositoryService = jcrTestHelper.getRepositoryService();
            // the holder makes the repository service available globally
            new RepositoryServiceHolder(repositoryService);
            ciHelper = new CiHelper(repositoryService);


        } catch (Exception e) {
            // Any checked or unchecked failure is wrapped unchecked, so class setup fails.
            throw new RuntimeException("Could not boot test setup", e);
        }
    }

    @AfterClass
    @org.testng.annotations.AfterClass
    public static void shutdownJcrRepository() {
        // Cleanup runs before shutdown, while the repository is still open.
        jcrTestHelper.cleanupRepository();
        jcrTestHelper.shutdownRepository();
        // Passing null undoes the global registration made during setup.
        new RepositoryServiceHolder(null);
        System.gc();
    }
}
