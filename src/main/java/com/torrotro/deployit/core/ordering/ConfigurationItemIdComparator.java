/*
 * Sorts configuration item ids by their id strings with String.compareTo, so case matters and
 * types are ignored.
 */
package com.torrotro.deployit.core.ordering;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;

import java.util.Comparator;

/**
 * Orders configuration items by id.
 */
public class ConfigurationItemIdComparator implements Comparator<ConfigurationItemId> {
    @Override
    public int compare(ConfigurationItemId o1, ConfigurationItemId o2) {
        return o1.getId().compareTo(o2.getId());
    }
}
