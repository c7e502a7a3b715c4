// Stand-in for LicenseTransaction of the licence library, which is not here.
package com.torrotro.license.service;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * The count changes registered in one repository change, so that they can be undone.
 */
public class LicenseTransaction {
    final List<Type> created = new ArrayList<>();
    final List<Type> removed = new ArrayList<>();
}
