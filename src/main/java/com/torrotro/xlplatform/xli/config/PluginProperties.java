/*
 * Reads the plugin's connection, path, credential and TLS settings once from the root
 * configuration and holds them as immutable values. The endpoint uses scheme, host and port to
 * build upstream URIs, the paths to address the page and the login, the credentials to log in, and
 * the role to decide whether an admin check runs.
 */
package com.torrotro.xlplatform.xli.config;

import com.typesafe.config.Config;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginProperties {

    private final String scheme;
    private final String host;
    private final int port;

    private final String contextPath;
    private final String assetsPath;
    private final String apiPath;

    private final String username;
    private final String password;
    private final String userRole;
    private final boolean acceptSelfSignedSSLs;

    /**
     * Every key under xl.plugin.xliUI must be present with the right type; Typesafe Config throws
     * otherwise, and bean creation fails.
     */
    @Autowired
    public PluginProperties(XlrConfig config) {
        Config c = config.getRootConfig();

        scheme  = c.getString("xl.plugin.xliUI.scheme");
        host  = c.getString("xl.plugin.xliUI.host");
        port  = c.getInt("xl.plugin.xliUI.port");

        contextPath  = c.getString("xl.plugin.xliUI.contextPath");
        // The assets and api paths are stored with the context path in front, so "/insight" plus
        // "/api/" gives "/insight/api/".
        assetsPath  = contextPath + c.getString("xl.plugin.xliUI.assetsPath");
        apiPath  = contextPath + c.getString("xl.plugin.xliUI.apiPath");

        username  = c.getString("xl.plugin.xliUI.username");
        // ensureDecrypted yields the plain password that login sends in its JSON body.
        password  = PasswordEncrypter.getInstance().ensureDecrypted(c.getString("xl.plugin.xliUI.password"));
        userRole  = c.getString("xl.plugin.xliUI.userRole");

        acceptSelfSignedSSLs  = c.getBoolean("xl.plugin.xliUI.acceptSelfSignedSSLs");
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getContextPath() {
        return contextPath;
    }

    public String getAssetsPath() {
        return assetsPath;
    }

    public String getApiPath() {
        return apiPath;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUserRole() {
        return userRole;
    }

    public boolean isAcceptSelfSignedSSLs() {
        return acceptSelfSignedSSLs;
    }

    /**
     * The password is left out of this text.
     */
    @Override
    public String toString() {
        return "PluginProperties{" +
                "scheme='" + scheme + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", contextPath='" + contextPath + '\'' +
                ", assetsPath='" + assetsPath + '\'' +
                ", apiPath='" + apiPath + '\'' +
                ", username='" + username + '\'' +
                ", userRole='" + userRole + '\'' +
                ", acceptSelfSignedSSLs=" + acceptSelfSignedSSLs +
                '}';
    }
}
