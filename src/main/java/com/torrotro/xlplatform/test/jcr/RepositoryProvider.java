/*
 * Declares how a JCR repository is started from an XlRepositoryConfig, fetched later, and shut
 * down.
 */
package com.torrotro.xlplatform.test.jcr;

import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;

public interface RepositoryProvider {

    /**
     * Boot failures surface as a checked RepositoryException.
     */
    public Repository boot(XlRepositoryConfig config) throws RepositoryException;

    public Repository getRepository();

    public void shutdown();
}
