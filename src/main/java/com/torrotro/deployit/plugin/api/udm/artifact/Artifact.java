package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * A configuration item that carries data, such as a file.
 */
public interface Artifact extends ConfigurationItem {
}
