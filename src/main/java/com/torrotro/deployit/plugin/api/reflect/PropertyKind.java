package com.torrotro.deployit.plugin.api.reflect;

/**
 * The kinds of value a configuration item property can hold.
 */
public enum PropertyKind {
    BOOLEAN, INTEGER, STRING, ENUM, DATE, CI, SET_OF_STRING, SET_OF_CI, LIST_OF_STRING, LIST_OF_CI, MAP_STRING_STRING
}
