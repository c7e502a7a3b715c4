/*
 * Builds a repository configuration for tests: a configuration JSON path, defaulting to
 * TEST_REPOSITORY_JSON, plus a fixed name and version, no repository id and anonymous credentials.
 */
package com.torrotro.xlplatform.test.jcr;

import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.repository.RepositoryConfigurationSource;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import javax.jcr.Credentials;

import org.modeshape.jcr.api.AnonymousCredentials;

import scala.Option;

public class TestRepositoryConfig implements XlRepositoryConfig {

    public static final String TEST_REPOSITORY_JSON = "modeshape/in-memory.json";

    private String repositoryJson;

    public TestRepositoryConfig() {
        this(TEST_REPOSITORY_JSON);
    }

    public TestRepositoryConfig(String repositoryJson) {
        this.repositoryJson = repositoryJson;
    }

    @Override
    public RepositoryConfigurationSource jcrRepositoryConfig() {
        // Each call wraps the stored path in a new RepositoryConfigurationSource.
        return new RepositoryConfigurationSource(repositoryJson);
    }

    public String repositoryName() {
        return "deployit";
    }

    public Version repositoryVersion() {
        return Version.valueOf("deployit", "0.0.0");
    }

    public Option<String> repositoryId() {
        // Option.apply on null gives None, so callers see an empty repository id rather than a
        // null.
        return Option.apply((String) null);
    }

    @Override
    public Option<? extends Credentials> credentials() {
        // Returns Some holding new anonymous credentials on every call, so no user name or
        // password is needed.
        return Option.<Credentials>apply(new AnonymousCredentials());
    }
}
