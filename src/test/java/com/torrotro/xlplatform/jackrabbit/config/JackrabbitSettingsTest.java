/*
 * Checks the repository settings parser. A clustered setup is refused without a node id or an
 * artifacts location, with exact messages. A bundleCacheSize of -1 becomes a tenth of the maximum
 * heap, in megabytes, for the default workspace's persistence manager.
 */
package com.torrotro.xlplatform.jackrabbit.config;

import com.torrotro.xlplatform.test.jcr.JackrabbitRepositoryProvider;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class JackrabbitSettingsTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Builds fresh settings from the loaded configuration, with the home in this test's own
     * temporary folder.
     */
    private Config settings() {
        return JackrabbitRepositoryProvider.settings(home.getRoot()).repositoryConfig();
    }

    @Test
    public void clusterWithoutNodeIdOrArtifactsLocationIsRefused() {
        Config cluster = settings().withValue("cluster.enabled", ConfigValueFactory.fromAnyRef(true));
        // An empty nodeId is refused the same way a missing one would be.
        Config withoutNodeId = cluster.withValue("cluster.nodeId", ConfigValueFactory.fromAnyRef(""));
        assertEquals("Configuration property xl.repository.cluster.nodeId must be provided and unique for the node in clustered setup.",
                assertThrows(IllegalStateException.class, () -> JackrabbitSettings.parse(withoutNodeId)).getMessage());
        // Once a node id is set, the same cluster settings are refused for the artifacts location
        // instead.
        Config withoutArtifacts = cluster.withValue("cluster.nodeId", ConfigValueFactory.fromAnyRef("node1"));
        assertEquals("Configuration property xl.repository.jackrabbit.artifacts.location should point to the shared filesystem in clustered setup.",
                assertThrows(IllegalStateException.class, () -> JackrabbitSettings.parse(withoutArtifacts)).getMessage());
    }

    @Test
    public void bundleCacheSizeMinusOneIsATenthOfTheHeap() {
        // Each step is integer division. For example, a maximum heap of 4294967296 bytes gives
        // 429496729, then 419430, then 409.
        String expected = String.valueOf(Runtime.getRuntime().maxMemory() / 10 / 1024 / 1024);
        Config settings = settings().withValue("jackrabbit.bundleCacheSize", ConfigValueFactory.fromAnyRef(-1));
        assertEquals(expected, JackrabbitSettings.parse(settings).getWorkspaceConfig("default")
                .getPersistenceManagerConfig().getParameters().getProperty("bundleCacheSize"));
    }
}
