/**
 * Shares the core prefix, so Root becomes core.Root; simple names must differ across both
 * packages.
 */
@Prefix("core")
package com.torrotro.deployit.repository.internal;

import com.torrotro.deployit.plugin.api.udm.Prefix;
