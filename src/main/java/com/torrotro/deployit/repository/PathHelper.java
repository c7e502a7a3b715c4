package com.torrotro.deployit.repository;

/**
 * Turns CI ids ("Infrastructure/host") into absolute JCR paths ("/Infrastructure/host") and back.
 */
public class PathHelper {

    public static String getAbsolutePathFromId(String id) {
        return id.startsWith("/") ? id : "/" + id;
    }

    public static String getIdFromAbsolutePath(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
