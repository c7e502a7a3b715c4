/**
 * The types of this package are named with the udm prefix, for example udm.ConfigurationItem.
 */
@Prefix("udm")
package com.torrotro.deployit.plugin.api.udm;
