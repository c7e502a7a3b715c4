/**
 * Gives the classes of this test package the prefix "sample".
 */
@Prefix("sample")
package com.torrotro.deployit.plugin.api.reflect.sample;

import com.torrotro.deployit.plugin.api.udm.Prefix;
