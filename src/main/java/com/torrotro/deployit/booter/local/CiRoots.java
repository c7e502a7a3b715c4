/*
 * Lists the root node names of the configuration item tree in ConfigurationItemRoot's declaration
 * order, one for every constant except NESTED.
 */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class CiRoots {

    /**
     * The names of the root nodes: Applications, Environments, Infrastructure, Configuration.
     */
    public static List<String> all() {
        return Arrays.stream(ConfigurationItemRoot.values())
                .filter(root -> root != ConfigurationItemRoot.NESTED)
                .map(ConfigurationItemRoot::getRootNodeName)
                .collect(Collectors.toList());
    }
}
