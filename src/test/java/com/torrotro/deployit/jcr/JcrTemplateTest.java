/*
 * Tests JcrTemplate and JcrQueryTemplate against one Jackrabbit repository booted in a temporary
 * folder for the whole class. execute hands the callback a session, returns its result and logs
 * the session out; checked repository errors come back as RuntimeRepositoryException carrying the
 * original cause. The query template binds $ parameters, pages results and refuses a parameter
 * value of a type it does not support. Nodes created by one test stay in the repository for the
 * rest.
 */
package com.torrotro.deployit.jcr;

import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.test.jcr.JackrabbitRepositoryProvider;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class JcrTemplateTest {

    /**
     * A class rule, so the folder exists before boot runs and is removed after shutdown.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static final JackrabbitRepositoryProvider provider = new JackrabbitRepositoryProvider();
    private static JcrTemplate template;

    @BeforeClass
    public static void boot() throws Exception {
        XlRepositoryConfig config = JackrabbitRepositoryProvider.settings(home.getRoot());
        template = new JcrTemplate(provider.boot(config), config.credentials());
    }

    @AfterClass
    public static void shutdown() {
        provider.shutdown();
    }

    @Test
    public void runsACallbackInASessionLoggedOutAfter() {
        // A one-slot array lets the lambda hand the session out, since captured locals must be
        // effectively final.
        Session[] used = new Session[1];
        assertEquals("/Applications", template.execute(session -> {
            used[0] = session;
            return session.getNode("/Applications").getPath();
        }));
        assertFalse(used[0].isLive());
    }

    @Test
    public void turnsRepositoryErrorsIntoRuntimeRepositoryException() {
        RuntimeRepositoryException e = assertThrows(RuntimeRepositoryException.class,
                () -> template.execute(session -> session.getNode("/Nowhere")));
        assertTrue(e.getCause() instanceof PathNotFoundException);
    }

    @Test
    public void queryTemplateBindsParametersAndPages() {
        List<String> names = template.execute(session -> {
            // Of the four nodes only b has another kind, so the hosts by name are a, c and d; with
            // two per page, page 1 is the second page and holds d alone.
            for (String name : new String[]{"a", "b", "c", "d"}) {
                Node node = session.getNode("/Infrastructure").addNode(name);
                node.addMixin(JcrConstants.CONFIGURATION_ITEM_NODETYPE_NAME);
                node.setProperty("kind", name.equals("b") ? "other" : "host");
            }
            session.save();
            JcrQueryTemplate query = new JcrQueryTemplate("SELECT ci.* FROM [deployit:configurationItem] AS ci WHERE ci.[kind] = $kind ORDER BY NAME(ci)")
                    .setParameter("kind", "host").setResultsPerPage(2).setPage(1);
            List<String> found = new ArrayList<>();
            for (NodeIterator nodes = query.createQuery(session).execute().getNodes(); nodes.hasNext(); ) {
                found.add(nodes.nextNode().getName());
            }
            return found;
        });
        assertEquals(List.of("d"), names);
    }

    @Test
    public void queryTemplateRefusesAValueOfAnUnsupportedType() {
        JcrQueryTemplate query = new JcrQueryTemplate("SELECT * FROM [deployit:configurationItem] AS ci WHERE ci.[kind] = $kind")
                .setParameter("kind", 1);
        // setParameter accepts the integer; the refusal comes from createQuery inside execute and
        // reaches the caller as an IllegalArgumentException, not wrapped.
        assertThrows(IllegalArgumentException.class, () -> template.execute(query::createQuery));
    }
}
