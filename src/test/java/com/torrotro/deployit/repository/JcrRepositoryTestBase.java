/*
 * Provides the base that the repository tests extend. The boot method is run once per subclass and
 * wires a Jackrabbit store, a JcrTemplate over it, and the two services. Both services share one
 * randomly keyed password encrypter, so values written through repository can be decrypted through
 * history. All state is static, so every test in a subclass sees the CIs left by earlier tests and
 * uses ids of its own. Subclasses read the collected events through event and turn CI collections
 * into comparable id lists through ids.
 */
package com.torrotro.deployit.repository;

import com.google.common.eventbus.Subscribe;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;
import com.torrotro.xlplatform.test.RandomPasswordEncrypterProvider;
import com.torrotro.xlplatform.test.jcr.JackrabbitRepositoryProvider;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * A Jackrabbit repository in a temporary folder with the repository and history services on it;
 * the events published are collected in events.
 */
public abstract class JcrRepositoryTestBase {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static final JackrabbitRepositoryProvider provider = new JackrabbitRepositoryProvider();
    protected static JcrTemplate jcrTemplate;
    protected static JcrRepositoryService repository;
    protected static JcrHistoryService history;
    /**
     * A thread-safe list, so events added by the bus and reads from tests do not interfere.
     */
    protected static final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * Subscribes to Object, so the Guava event bus hands it every event posted.
     */
    private static final Object listener = new Object() {
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    };

    @BeforeClass
    public static void boot() throws Exception {
        // The type system is booted before any CI is created or read.
        LocalBooter.boot();
        XlRepositoryConfig config = JackrabbitRepositoryProvider.settings(home.getRoot());
        jcrTemplate = new JcrTemplate(provider.boot(config), config.credentials());
        PasswordEncrypter passwordEncrypter = new RandomPasswordEncrypterProvider().randomPassword();
        repository = new JcrRepositoryService(jcrTemplate, passwordEncrypter, new LicenseService());
        repository.initializeLicenseValidator();
        // history gets the same encrypter as repository so that both decrypt the same stored
        // values.
        history = new JcrHistoryService(jcrTemplate, passwordEncrypter);
        EventBusHolder.register(listener);
    }

    @AfterClass
    public static void shutdown() {
        provider.shutdown();
    }

    /**
     * Keeps the collection's iteration order, so tests can compare against ordered lists.
     */
    protected static List<String> ids(Collection<? extends ConfigurationItem> cis) {
        return cis.stream().map(ConfigurationItem::getId).collect(Collectors.toList());
    }

    /**
     * Returns the first collected event of the type. If there is none, it fails with an
     * AssertionError that lists every event seen, which shows what was published instead.
     */
    protected static <T> T event(Class<T> type) {
        return events.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow(() -> new AssertionError("No " + type.getSimpleName() + " in " + events));
    }
}
