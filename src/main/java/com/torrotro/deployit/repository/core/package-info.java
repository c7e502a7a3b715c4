/**
 * Type.valueOf names classes here with the core prefix, for example core.Directory.
 */
@Prefix("core")
package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.Prefix;
