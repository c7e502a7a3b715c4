package com.torrotro.deployit.repository.internal;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.core.Securable;

/**
 * The type of the root nodes, Applications, Environments, Infrastructure and Configuration.
 */
@Metadata
public class Root extends BaseConfigurationItem implements Securable {
}
