// Stand-in for LocalConnection of the file-access library, which no registry serves.
package com.torrotro.overthere.local;

/**
 * The connection to this machine's file system.
 */
public class LocalConnection {
    private static final LocalConnection localConnection = new LocalConnection();

    public static LocalConnection getLocalConnection() {
        return localConnection;
    }
}
