/*
 * Boots a standalone Jackrabbit JCR repository from an XlRepositoryConfig and opens a CRaSH shell
 * on it. run() first routes java.util.logging to SLF4J and requires a console with an explicit
 * "yes" from the user. It then builds the repository through the configuration, initializer and
 * repository factory beans and stores it in XlJackrabbitPlugin's static field before starting
 * CRaSH. Exceptions from boot or shell startup are logged, not rethrown.
 */
package com.torrotro.xlplatform.repository.jackrabbit.crash;

import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryConfigurationFactoryBean;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import java.io.Console;
import java.util.logging.Level;
import java.util.logging.LogManager;

import javax.jcr.Repository;

import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.crsh.standalone.CRaSH;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * <h1>Crash Tool
 * </h1>
 * <p>
 * Starts the JCR repository with the CRaSH shell enabled.
 * </p>
 *
 */
public class CrashTool implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(CrashTool.class);
    /**
     * Feeds both the configuration factory bean and the initializer in bootRepository.
     */
    private XlRepositoryConfig xlRepositoryConfig;

    public CrashTool(XlRepositoryConfig xlRepositoryConfig) {
        this.xlRepositoryConfig = xlRepositoryConfig;
    }

    /**
     * With no console this throws IllegalStateException, which run() does not catch because the
     * call sits before its try block.
     */
    private void displayWarning() {
        System.out.println("***   This will attempt to start only the JCR repository with CRaSH shell enabled.    ***");
        System.out.println("***      Changes that you save to the JCR repository may permanently corrupt it.      ***");
        System.out.println("***        It is HIGHLY recommended that you create a backup before you proceed.      ***");
        System.out.println("***                 Are you sure you want to continue?                                ***");

        Console console = System.console();
        if (console == null) {
            throw new IllegalStateException("Not running in interactive mode, please run crash from a console. Quitting now.");
        }

        String s = console.readLine("Please enter 'yes' if you wish to continue. [no] > ");
        // A null reply at end of input, or any answer other than "yes" in any letter case, exits
        // the JVM with status 98, so the default is no.
        if (s == null || !s.equalsIgnoreCase("yes")) {
            System.exit(98);
        }
    }

    @Override
    public void run() {
        configureLogging();

        displayWarning();
        try {
            Repository repository = bootRepository();

            // Must come before CRaSH.main, because the plugin only hands out the repository stored
            // here.
            XlJackrabbitPlugin.setRepository(repository);

            CRaSH.main(new String[0]);
        } catch (Exception e) {
            logger.error("Unable to start CRaSH", e);
        } finally {
            // Logged whether CRaSH.main returned normally or booting failed.
            logger.info("Stopping standalone CRaSH JCR server");
        }
    }

    private Repository bootRepository() throws Exception {
        JackrabbitRepositoryConfigurationFactoryBean configurationFactoryBean = new JackrabbitRepositoryConfigurationFactoryBean(xlRepositoryConfig, false);
        RepositoryConfig repositoryConfig = configurationFactoryBean.getObject();
        JackrabbitRepositoryInitializer repositoryInitializer = new JackrabbitRepositoryInitializer(xlRepositoryConfig);

        JackrabbitRepositoryFactoryBean repositoryFactoryBean = new JackrabbitRepositoryFactoryBean(repositoryConfig, repositoryInitializer);

        return repositoryFactoryBean.getObject();
    }

    /**
     * Route all JUL log messages to SLF4J.
     */
    private void configureLogging() {
        // Clearing the existing JUL handlers first means only the SLF4J bridge receives records,
        // so nothing is logged twice.
        LogManager.getLogManager().reset();
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();

        //Set global logger to finest.
        java.util.logging.Logger.getLogger("global").setLevel(Level.FINEST);
    }

}
