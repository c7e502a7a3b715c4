package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes a class a configuration item type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Metadata {

    /**
     * The root node that CIs of this type are stored under; NESTED ones live under a parent CI.
     */
    ConfigurationItemRoot root() default ConfigurationItemRoot.NESTED;

    boolean versioned() default true;

    enum ConfigurationItemRoot {
        APPLICATIONS("Applications"), ENVIRONMENTS("Environments"), INFRASTRUCTURE("Infrastructure"), CONFIGURATION("Configuration"), NESTED(null);

        private final String rootNodeName;

        ConfigurationItemRoot(String rootNodeName) {
            this.rootNodeName = rootNodeName;
        }

        public String getRootNodeName() {
            return rootNodeName;
        }
    }
}
