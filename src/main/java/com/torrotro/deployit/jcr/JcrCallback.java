package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Callback interface for code that wants to access the JCR directly.
 */
public interface JcrCallback<T> {

    /**
     * The callback method.
     * @param session the JCR session
     */
    T doInJcr( Session session ) throws RepositoryException ;

}
