/*
 * Starts the full server on an empty home and a free port, and checks that the repository query
 * endpoint answers 402 from the license filter. It then shows that a second init on the same home
 * reuses the key made by the first. A value encrypted before the restart therefore still decrypts
 * after it.
 */
package com.torrotro.xlplatform.server;

import com.google.common.collect.ImmutableMap;
import com.torrotro.deployit.security.SecurityServiceLocator;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xldeploy.rest.SpringContextHolder;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.net.HttpURLConnection;

import javax.jcr.Repository;

import org.apache.jackrabbit.api.JackrabbitRepository;
import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ServerMainTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startsOnAFreshHomeBehindTheLicenceFilterWithTheKeyItMade() throws Exception {
        // Port 0 lets the operating system pick a free port. The two overrides fall back onto the
        // loaded configuration.
        Config config = ConfigFactory.parseMap(ImmutableMap.of("xl.repository.repositoryHome", home.getRoot().getPath(), "xl.server.http.port", 0))
                .withFallback(ConfigFactory.load());
        // This must come before getInstance, which throws IllegalStateException while no key is
        // set.
        ServerMain.initPasswordEncrypter(home.getRoot(), "secret");
        String encrypted = PasswordEncrypter.getInstance().ensureEncrypted("value");

        Server server = ServerMain.serve(config, new XlRepositoryConfig(config.getConfig("xl.repository")));
        try {
            // server.getURI reflects the actually bound address, so the request reaches the chosen
            // port.
            HttpURLConnection connection = (HttpURLConnection) server.getURI().resolve("/repository/v2/query").toURL().openConnection();
            assertEquals(402, connection.getResponseCode());
        } finally {
            server.stop();
            ((JackrabbitRepository) SpringContextHolder.getApplicationContext().getBean(Repository.class)).shutdown();
            new SecurityServiceLocator(null, null);
        }

        // A second start reads the key that the first one made.
        ServerMain.initPasswordEncrypter(home.getRoot(), "secret");
        // The ciphertext must differ from the plain value, otherwise the decrypt check below would
        // prove nothing.
        assertNotEquals("value", encrypted);
        assertEquals("value", PasswordEncrypter.getInstance().ensureDecrypted(encrypted));
    }
}
