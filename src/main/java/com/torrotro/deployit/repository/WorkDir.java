package com.torrotro.deployit.repository;

import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;

/**
 * A folder that files read from the repository are written to; made when the first file is.
 */
public class WorkDir {
    private final File dir;

    public WorkDir(File dir) {
        this.dir = dir;
    }

    public LocalFile newFile(String name) {
        dir.mkdirs();
        return new LocalFile(LocalConnection.getLocalConnection(), new File(dir, name));
    }

    @Override
    public String toString() {
        return dir.getPath();
    }
}
