/*
 * Runs a callback against a fresh repository session and turns repository failures into unchecked
 * exceptions.
 */
package com.torrotro.deployit.jcr;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Runs a {@link JcrCallback} in a session of its own, logged out afterwards.
 */
public class JcrTemplate {

    private final Repository repository;
    private final Credentials credentials;

    public JcrTemplate(Repository repository, Credentials credentials) {
        this.repository = repository;
        this.credentials = credentials;
    }

    public <T> T execute(JcrCallback<T> callback) {
        Session session = null;
        try {
            session = repository.login(credentials);
            return callback.doInJcr(session);
        } catch (RepositoryException e) {
            // RepositoryExceptions from both login and callback are wrapped; runtime exceptions
            // from the callback pass through unchanged.
            throw new RuntimeRepositoryException(e.getMessage(), e);
        } finally {
            // If login itself fails, session stays null and there is nothing to log out.
            if (session != null) {
                session.logout();
            }
        }
    }
}
