package com.torrotro.xlplatform.repository;

import com.torrotro.deployit.jcr.JcrConstants;
import com.typesafe.config.Config;

import javax.jcr.Credentials;
import javax.jcr.SimpleCredentials;

/**
 * The repository settings (the xl.repository block that JackrabbitSettings reads) and the
 * credentials to log in to the repository with.
 */
public class XlRepositoryConfig {

    private final Config repositoryConfig;

    public XlRepositoryConfig(Config repositoryConfig) {
        this.repositoryConfig = repositoryConfig;
    }

    public Config repositoryConfig() {
        return repositoryConfig;
    }

    public Credentials credentials() {
        return new SimpleCredentials(JcrConstants.JCR_ADMIN_USERNAME, repositoryConfig.getString("jcrAdminPassword").toCharArray());
    }
}
