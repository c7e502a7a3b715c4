package com.torrotro.deployit.engine.api;

/**
 * The role service of the REST API; the repository resource takes it but calls nothing on it.
 */
public class RoleService {
}
