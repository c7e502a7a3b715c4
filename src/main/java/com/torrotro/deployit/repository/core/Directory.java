package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Groups configuration items under one of the roots.
 */
@Metadata
public class Directory extends BaseConfigurationItem implements Securable {
}
