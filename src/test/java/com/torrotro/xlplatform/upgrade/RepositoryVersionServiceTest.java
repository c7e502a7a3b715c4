/*
 * Boots a Jackrabbit repository in a temporary folder, then stores version 5.1.0 for component
 * deployit through RepositoryVersionService and reads it back. A component never stored reads as
 * null.
 */
package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.test.jcr.JackrabbitRepositoryProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RepositoryVersionServiceTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void storesAComponentVersionAndReadsItBack() throws Exception {
        JackrabbitRepositoryProvider provider = new JackrabbitRepositoryProvider();
        XlRepositoryConfig config = JackrabbitRepositoryProvider.settings(home.getRoot());
        // Boot happens before the try, so if it fails there is no repository to shut down.
        RepositoryVersionService service = new RepositoryVersionService(new JcrTemplate(provider.boot(config), config.credentials()));
        try {
            service.storeVersionOfComponent(Version.valueOf("deployit", "5.1.0"));
            assertEquals("5.1.0", service.readVersionOfComponent("deployit").getVersion());
            assertNull(service.readVersionOfComponent("unknown"));
        } finally {
            // Shutting down in finally releases the repository even when an assertion fails.
            provider.shutdown();
        }
    }
}
