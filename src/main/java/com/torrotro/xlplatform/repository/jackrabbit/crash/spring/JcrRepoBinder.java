/*
 * Binds a JCR repository into the JNDI context obtained from the JndiTemplate, using Jetty's
 * NamingUtil, as soon as the object is constructed.
 */
package com.torrotro.xlplatform.repository.jackrabbit.crash.spring;

import javax.jcr.Repository;
import javax.naming.Context;
import javax.naming.NamingException;

import org.eclipse.jetty.jndi.NamingUtil;
import org.springframework.jndi.JndiTemplate;

/**
 * This class binds the jcr repository in the jndi tree under
 * <i>java:comp/env/jcr/jackrabbit</i>
 *
 */
public class JcrRepoBinder {

    public JcrRepoBinder(JndiTemplate jndiTemplate, Repository repository) {
        try {
            Context ctx = jndiTemplate.getContext();
            NamingUtil.bind(ctx, "java:comp/env/jcr/jackrabbit", repository);

        } catch (NamingException e) {
            // A naming failure aborts construction and keeps the original exception as the cause.
            throw new IllegalStateException("Unable to bind JCR repository to JNDI entry.", e);
        }
    }
}
