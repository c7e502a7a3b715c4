/*
 * settings builds a repository configuration from the loaded xl.repository section, with
 * repositoryHome replaced. boot turns that configuration into a Jackrabbit configuration and
 * repository through the factory beans, then keeps the result. getRepository returns the kept
 * repository. shutdown only works after a successful boot, since it casts and closes the stored
 * instance.
 */
package com.torrotro.xlplatform.test.jcr;

import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryConfigurationFactoryBean;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;

import java.io.File;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.JackrabbitRepository;

/**
 * Boots the repository as the crash tool does, from application.conf's settings with another home.
 */
public class JackrabbitRepositoryProvider implements RepositoryProvider {

    /**
     * Stays null until boot succeeds. Before that, getRepository returns null and shutdown fails.
     */
    private Repository repository;

    public static XlRepositoryConfig settings(File home) {
        return new XlRepositoryConfig(ConfigFactory.load().getConfig("xl.repository")
                .withValue("repositoryHome", ConfigValueFactory.fromAnyRef(home.getAbsolutePath())));
    }

    @Override
    public Repository boot(XlRepositoryConfig config) throws RepositoryException {
        try {
            // The configuration bean's object is built first and handed to the repository factory
            // bean, together with an initializer for the same settings.
            repository = new JackrabbitRepositoryFactoryBean(new JackrabbitRepositoryConfigurationFactoryBean(config, false).getObject(),
                    new JackrabbitRepositoryInitializer(config)).getObject();
            return repository;
        } catch (RepositoryException e) {
            // A RepositoryException is rethrown unchanged. Any other exception is wrapped, so
            // callers only ever handle RepositoryException.
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    /**
     * Casts to JackrabbitRepository because only that interface offers shutdown.
     */
    @Override
    public void shutdown() {
        ((JackrabbitRepository) repository).shutdown();
    }
}
