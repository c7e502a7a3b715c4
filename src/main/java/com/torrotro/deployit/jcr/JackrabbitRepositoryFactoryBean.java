/*
 * Creates the Jackrabbit repository on the first getObject call, runs the initializer on it, and
 * returns that same instance on every later call.
 */
package com.torrotro.deployit.jcr;

import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer;

import javax.jcr.Repository;

import org.apache.jackrabbit.core.ExtendedRepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.springframework.beans.factory.FactoryBean;

/**
 * Boots the Jackrabbit repository once, then has it initialized.
 */
public class JackrabbitRepositoryFactoryBean implements FactoryBean<Repository> {

    private final RepositoryConfig repositoryConfig;
    private final JackrabbitRepositoryInitializer initializer;
    private ExtendedRepositoryImpl repository;

    public JackrabbitRepositoryFactoryBean(RepositoryConfig repositoryConfig, JackrabbitRepositoryInitializer initializer) {
        this.repositoryConfig = repositoryConfig;
        this.initializer = initializer;
    }

    /**
     * synchronized, so concurrent first calls create and initialize one repository, not two.
     */
    @Override
    public synchronized Repository getObject() throws Exception {
        if (repository == null) {
            repository = ExtendedRepositoryImpl.create(repositoryConfig);
            initializer.initialize(repository);
        }
        return repository;
    }

    /**
     * Reports the concrete class, so the container can match this bean by type before the
     * repository exists.
     */
    @Override
    public Class<?> getObjectType() {
        return ExtendedRepositoryImpl.class;
    }
}
