/*
 * Wraps a plain string as a descriptor registry identifier.
 */
package com.torrotro.deployit.booter.local

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistryId

/**
 * Case-class equality makes two ids with equal strings match.
 */
final case class ReloadableDescriptorRegistryId(registryId: String) extends DescriptorRegistryId
