/*
 * Boots Jackrabbit twice over one home folder, each time with a new provider. Each pass checks the
 * deployit namespace, one core.Root node per CI root, and the security, roles and role assignment
 * nodes. The second pass shows that booting over existing content keeps all of them without
 * duplicates.
 */
package com.torrotro.deployit.jcr.jackrabbit;

import com.torrotro.deployit.booter.local.CiRoots;

import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.test.jcr.JackrabbitRepositoryProvider;

import javax.jcr.Session;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JackrabbitRepositoryTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void bootsIntoAFreshHomeAndAgainOverTheSameHome() throws Exception {
        XlRepositoryConfig config = JackrabbitRepositoryProvider.settings(home.getRoot());
        for (int boot = 0; boot < 2; boot++) {
            JackrabbitRepositoryProvider provider = new JackrabbitRepositoryProvider();
            Session session = provider.boot(config).login(config.credentials());
            try {
                assertEquals("http://www.torrotro.com/deployit", session.getNamespaceURI("deployit"));
                for (String root : CiRoots.all()) {
                    // A count above 1 would mean the second boot created the root again.
                    assertEquals(1, session.getRootNode().getNodes(root).getSize());
                    assertEquals("core.Root", session.getNode("/" + root).getProperty("$configuration.item.type").getString());
                }
                // 4 is one per CI root; no other CI exists after boot.
                assertEquals(4, session.getWorkspace().getQueryManager()
                        .createQuery("SELECT * FROM [deployit:configurationItem]", "JCR-SQL2").execute().getNodes().getSize());
                assertTrue(session.nodeExists("/$configuration/security"));
                assertTrue(session.nodeExists("/$configuration/roles"));
                assertTrue(session.nodeExists("/$configuration/roleAssignments"));
            } finally {
                // Runs even when an assertion fails, so the repository is shut down before the
                // loop boots again.
                session.logout();
                provider.shutdown();
            }
        }
    }
}
