/**
 * Marks the package holding the sample configuration item with the repo-tck prefix.
 */
@Prefix("repo-tck")
package com.torrotro.xlplatform.xlrepository.tck.cis;

import com.torrotro.deployit.plugin.api.udm.Prefix;
