// Stand-in for OverthereFile of the file-access library, which no registry serves.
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
