package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.api.dto.Paging;

import java.util.List;
import java.util.Map;

/**
 * Lists the permission names that roles hold, by CI id, with "global" for the global ones.
 */
public interface PermissionLister {

    Map<String, List<String>> listPermissions(List<Role> roles, Paging paging);

    Map<String, List<String>> listPermissions(Role role, Paging paging);

    Map<String, List<String>> listGlobalPermissions(List<Role> roles, Paging paging);
}
