package com.torrotro.deployit.jcr;

/**
 * Constants related to the JCR.
 */
public interface JcrConstants {


    /**
     * Username used to login to the repository as an anonymous user.
     */
    public static final String ANONYMOUS_USERNAME = "anonymous";

    /**
     * Username of the JCR admin user; its password is a setting (xl.repository.jcrAdminPassword).
     */
    public static final String JCR_ADMIN_USERNAME = "jcr_admin";

    /**
     * Username and password of the admin user.
     */
    public static final String ADMIN_USERNAME = "admin";
    public static final String ADMIN_PASSWORD = "admin";

    /**
     * Namespace prefix used in DeployIt JCR nodetypes.
     */
    public static final String DEPLOYIT_NAMESPACE_PREFIX = "deployit";
    /**
     * The URI that DEPLOYIT_NAMESPACE_PREFIX maps to. Nodetype names such as "deployit:task"
     * resolve through this prefix and URI pair.
     */
    public static final String DEPLOYIT_NAMESPACE_URI = "http://www.torrotro.com/deployit";

    /**
     * Property names starting with this prefix are metadata properties
     * and not configuration properties.
     */
    public static final String METADATA_PROPERTY_NAME_PREFIX = "$";

    /**
     * Name of the configuration item nodetype.
     */
    public static final String CONFIGURATION_ITEM_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":configurationItem";

    /**
     * Name of the artifact nodetype.
     */
    public static final String ARTIFACT_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":artifact";

    /**
     * Name of the configuration item type property.
     */
    public static final String CONFIGURATION_ITEM_TYPE_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "configuration.item.type";

    /**
     * Name of the filename property.
     */
    public static final String FILENAME_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "filename";

    /**
     * Name of the data property.
     */
    public static final String DATA_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "data";

    /**
     * Name of the task nodetype.
     */
    public static final String TASK_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":task";

    /**
     * Name of the tasks node.
     */
    public static final String TASKS_NODE_NAME = "tasks";

    /**
     * Id of the tasks node.
     */
    public static final String TASKS_NODE_ID = "/" + TASKS_NODE_NAME;

    /**
     * Name of task id property.
     */
    public static final String TASK_ID_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "id";

    /**
     * Nodetype of step nodes. It is qualified with the deployit prefix like the other nodetypes,
     * giving "deployit:step".
     */
    public static final String STEP_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":step";

    /**
     * A plain prefix for step node names. It has no namespace prefix and no "$", so it is not a
     * metadata name.
     */
    public static final String STEP_NODE_NAME_PREFIX = "step";

    /**
     * Name of the configuration nodetype.
     */
    public static final String CONFIGURATION_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":configuration";

    /**
     * Name of configuration node.
     */
    public static final String CONFIGURATION_NODE_NAME = METADATA_PROPERTY_NAME_PREFIX + "configuration";

    /**
     * Id of configuration node.
     */
    public static final String CONFIGURATION_NODE_ID = "/" + CONFIGURATION_NODE_NAME;

    /**
     * Path relative to the root, nested under the configuration node: "$configuration/versions".
     * Adding a leading "/" gives the absolute id on the next constant.
     */
    public static final String VERSIONS_NODE_NAME = CONFIGURATION_NODE_NAME + "/versions";

    public static final String VERSIONS_NODE_ID = "/" + VERSIONS_NODE_NAME;

    /**
     * Name of security node.
     */
    public static final String SECURITY_NODE_NAME = CONFIGURATION_NODE_NAME + "/security";


    /**
     * Id of security node.
     */
    public static final String SECURITY_NODE_ID = "/" + SECURITY_NODE_NAME;

    /**
     * Name of roleAssignments node.
     */
    public static final String ROLE_ASSIGNMENTS_NODE_NAME = CONFIGURATION_NODE_NAME + "/roleAssignments";

    /**
     * Id of roleAssignments node.
     */
    public static final String ROLE_ASSIGNMENTS_NODE_ID = "/" + ROLE_ASSIGNMENTS_NODE_NAME;

    /**
     * Name of roles node.
     */
    public static final String ROLES_NODE_NAME = CONFIGURATION_NODE_NAME + "/roles";

    /**
     * Id of roles node.
     */
    public static final String ROLES_NODE_ID = "/" + ROLES_NODE_NAME;

    public static final String GLOBAL_SECURITY_ALIAS = "global";

    /**
     * Name of the token property name.
     */
    public static final String TOKEN_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "token";

    /**
     * These four names are written as literals rather than built from
     * METADATA_PROPERTY_NAME_PREFIX, so changing that prefix does not change them.
     */
    public static final String CREATED_BY_PROPERTY_NAME = "$createdBy";

    public static final String CREATED_AT_PROPERTY_NAME = "$createdAt";

    public static final String LAST_MODIFIED_BY_PROPERTY_NAME = "$creatingUser";

    public static final String LAST_MODIFIED_AT_PROPERTY_NAME = "$lastModified";

    /**
     * This name has no "$" prefix, so under the METADATA_PROPERTY_NAME_PREFIX rule it is not a
     * metadata name.
     */
    public static final String REPOSITORY_ID_PROPERTY_NAME = "repositoryid";

}
