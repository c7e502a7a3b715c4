package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * An environment, stored under the Environments root.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.ENVIRONMENTS)
public class Environment extends BaseConfigurationItem {
}
