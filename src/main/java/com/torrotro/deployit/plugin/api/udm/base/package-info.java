/**
 * Types of this package take the udm prefix, as udm's do.
 */
@Prefix("udm")
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.udm.Prefix;
