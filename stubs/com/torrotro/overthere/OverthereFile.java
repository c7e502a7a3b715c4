// Stand-in for OverthereFile of the Overthere file-access library, which no registry serves.
package com.torrotro.overthere;

import java.io.InputStream;
import java.util.List;

/**
 * A file reached through a connection.
 */
public interface OverthereFile {
    String getName();

    boolean isDirectory();

    InputStream getInputStream();

    List<OverthereFile> listFiles();
}
