/*
 * Packs a directory tree into a zip held in a temporary file and computes a digest while writing.
 * implode fills the whole zip and the digest before it returns. The returned supplier then opens
 * the finished file, and closing that stream deletes the file, so only the first stream can be
 * read. addEntries walks the tree recursively with children sorted by name, so a given tree yields
 * the same entry order and digest on each run.
 */
package com.torrotro.deployit.io;

import com.google.common.io.ByteStreams;
import com.torrotro.overthere.OverthereFile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips directories.
 */
public class Imploder {

    /**
     * Zips the directory into a temporary file, deleted when the stream is closed. The digest is
     * fed each file's path in the zip and its content, in name order, as Exploder reads them.
     */
    public static Supplier<InputStream> implode(OverthereFile directory, MessageDigest digest) throws IOException {
        Path zip = Files.createTempFile("implode", ".zip");
        // Closing the ZipOutputStream writes the zip's central directory, so the file is complete
        // before any reader opens it.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            addEntries(directory, "", out, digest);
        }
        return () -> {
            try {
                return new FilterInputStream(Files.newInputStream(zip)) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        Files.deleteIfExists(zip);
                    }
                };
            } catch (IOException e) {
                // Supplier.get cannot throw a checked exception, so an open failure, such as a
                // second call after the file was deleted, surfaces unchecked.
                throw new UncheckedIOException(e);
            }
        };
    }

    private static void addEntries(OverthereFile directory, String prefix, ZipOutputStream out, MessageDigest digest) throws IOException {
        List<OverthereFile> children = new ArrayList<>(directory.listFiles());
        children.sort(Comparator.comparing(OverthereFile::getName));
        for (OverthereFile child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                // Example: a tree holding b.txt and a/c.txt gives the entries a/, a/c.txt and
                // b.txt, and the digest sees a/c.txt, its bytes, b.txt, its bytes.
                addEntries(child, name + "/", out, digest);
            } else {
                out.putNextEntry(new ZipEntry(name));
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new DigestInputStream(child.getInputStream(), digest)) {
                    ByteStreams.copy(in, out);
                }
                out.closeEntry();
            }
        }
    }
}
