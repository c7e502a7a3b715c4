/**
 * Gives the classes of this test package the prefix "repo-test".
 */
@Prefix("repo-test")
package com.torrotro.deployit.repository.cis;

import com.torrotro.deployit.plugin.api.udm.Prefix;
