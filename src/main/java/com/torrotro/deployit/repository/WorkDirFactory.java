package com.torrotro.deployit.repository;

import java.io.File;
import java.util.UUID;

/**
 * Hands out work directories, each a new folder under the base folder.
 */
public class WorkDirFactory {
    private final File baseDir;

    public WorkDirFactory(File baseDir) {
        this.baseDir = baseDir;
    }

    public WorkDir newWorkDir(String prefix) {
        return new WorkDir(new File(baseDir, prefix + "-" + UUID.randomUUID()));
    }
}
