/*
 * Lets CRaSH's JCR support reach the repository under the name "jackrabbit". CrashTool stores the
 * repository through setRepository before starting the shell.
 */
package com.torrotro.xlplatform.repository.jackrabbit.crash;

import java.util.Map;

import javax.jcr.Repository;

import org.crsh.jcr.JCRPlugin;

/**
 * <h1>CRaSH Plugin to connect the repository
 * </h1>
 */
public class XlJackrabbitPlugin extends JCRPlugin<XlJackrabbitPlugin> {

    /**
     * Static, so every plugin instance sees the value stored through setRepository.
     */
    private static Repository repository;

    public static void setRepository(Repository repository) {
        XlJackrabbitPlugin.repository = repository;
    }

    /**
     * Ignores the properties and returns null if setRepository was never called.
     */
    public Repository getRepository(Map<String,String> properties) throws Exception {
        return XlJackrabbitPlugin.repository;
    }

    public String getName() {
        return "jackrabbit";
    }


    public String getDisplayName() {
        return "TorroTro Jackrabbit plugin";
    }

    public String getUsage() {
        return "repo use";
    }

    @Override
    public XlJackrabbitPlugin getImplementation() { return this; }
}
