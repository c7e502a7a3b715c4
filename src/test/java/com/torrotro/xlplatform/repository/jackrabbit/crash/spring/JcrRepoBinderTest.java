/*
 * Checks that constructing JcrRepoBinder is enough to bind the repository in JNDI under
 * java:comp/env/jcr/jackrabbit, using Jetty's JNDI implementation.
 */
package com.torrotro.xlplatform.repository.jackrabbit.crash.spring;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.jackrabbit.core.TransientRepository;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jndi.JndiTemplate;

import static org.junit.Assert.assertSame;

public class JcrRepoBinderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bindsRepositoryUnderJavaCompEnv() throws Exception {
        Properties environment = new Properties();
        // The same environment goes to both the JndiTemplate and the InitialContext used for
        // lookup, so both see one naming tree.
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
        environment.put(Context.URL_PKG_PREFIXES, "org.eclipse.jetty.jndi");
        // The repository is never started; the check only compares object identity.
        TransientRepository repository = new TransientRepository(folder.getRoot());

        new JcrRepoBinder(new JndiTemplate(environment), repository);

        assertSame(repository, new InitialContext(environment).lookup("java:comp/env/jcr/jackrabbit"));
    }
}
