// Stand-in for LocalFile of the file-access library, which no registry serves.
package com.torrotro.overthere.local;

import com.torrotro.overthere.OverthereFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file on this machine's file system.
 */
public class LocalFile implements OverthereFile {
    private final File file;

    /**
     * This stub ignores the connection argument, while Overthere's LocalFile keeps it and returns
     * it from getConnection.
     */
    public LocalFile(LocalConnection connection, File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file.getPath();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public List<OverthereFile> listFiles() {
        List<OverthereFile> files = new ArrayList<>();
        for (File each : file.listFiles()) {
            files.add(new LocalFile(LocalConnection.getLocalConnection(), each));
        }
        return files;
    }

    public void mkdir() {
        if (!file.mkdir()) {
            throw new UncheckedIOException(new IOException("Cannot create directory " + file));
        }
    }

    @Override
    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return getPath();
    }
}
