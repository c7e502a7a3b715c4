// Stand-in for the release-management host's settings: the root typesafe config it was started with.
package com.torrotro.xlrelease.config;

import com.typesafe.config.Config;

public class XlrConfig {
    private final Config rootConfig;

    public XlrConfig(Config rootConfig) {
        this.rootConfig = rootConfig;
    }

    public Config getRootConfig() {
        return rootConfig;
    }
}
