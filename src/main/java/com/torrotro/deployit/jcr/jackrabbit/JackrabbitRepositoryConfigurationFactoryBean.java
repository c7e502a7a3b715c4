/*
 * Builds the Jackrabbit RepositoryConfig by parsing the platform repository settings through
 * JackrabbitSettings.
 */
package com.torrotro.deployit.jcr.jackrabbit;

import com.torrotro.xlplatform.jackrabbit.config.JackrabbitSettings;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.springframework.beans.factory.config.AbstractFactoryBean;

/**
 * The Jackrabbit {@link RepositoryConfig} that the settings give.
 */
public class JackrabbitRepositoryConfigurationFactoryBean extends AbstractFactoryBean<RepositoryConfig> {

    private final XlRepositoryConfig xlRepositoryConfig;

    public JackrabbitRepositoryConfigurationFactoryBean(XlRepositoryConfig xlRepositoryConfig, boolean singleton) {
        this.xlRepositoryConfig = xlRepositoryConfig;
        // When singleton is true, AbstractFactoryBean parses the settings once and caches the
        // result; when false, each getObject call parses them again.
        setSingleton(singleton);
    }

    @Override
    public Class<?> getObjectType() {
        return RepositoryConfig.class;
    }

    @Override
    protected RepositoryConfig createInstance() {
        return JackrabbitSettings.parse(xlRepositoryConfig);
    }
}
