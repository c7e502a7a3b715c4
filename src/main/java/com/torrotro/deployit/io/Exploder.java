/*
 * Unpacks a zip stream into a directory, or only hashes it, through one shared entry loop. explode
 * writes each entry under the target directory. calculateCheckSum passes no directory, so each
 * entry's bytes go to a discarding stream and only the digest sees them. Both close the stream
 * they open, and the digest is fed in the zip's own entry order.
 */
package com.torrotro.deployit.io;

import com.google.common.io.ByteSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips. A digest given is fed each file's path in the zip and its content, as Imploder does.
 */
public class Exploder {

    /**
     * Unzips the zip into the target directory; the digest may be null.
     */
    public static void explode(ByteSource zip, File targetDirectory, MessageDigest digest) throws IOException {
        try (InputStream in = zip.openStream()) {
            readEntries(in, targetDirectory, digest);
        }
    }

    public static void calculateCheckSum(Supplier<InputStream> zip, MessageDigest digest) throws IOException {
        try (InputStream in = zip.get()) {
            readEntries(in, null, digest);
        }
    }

    private static void readEntries(InputStream zip, File targetDirectory, MessageDigest digest) throws IOException {
        // The zip stream is not closed here; the caller's try-with-resources closes the stream it
        // wraps.
        ZipInputStream in = new ZipInputStream(zip);
        byte[] buffer = new byte[8192];
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            File target = targetDirectory == null ? null : new File(targetDirectory, entry.getName());
            if (entry.isDirectory()) {
                if (target != null) {
                    target.mkdirs();
                }
                // Directory entries add nothing to the digest, which matches Imploder, where only
                // file names and contents are fed.
                continue;
            }
            if (digest != null) {
                digest.update(entry.getName().getBytes(StandardCharsets.UTF_8));
            }
            if (target != null) {
                // Parent directories are made here too, since a zip need not list a directory
                // entry before its files.
                target.getParentFile().mkdirs();
            }
            try (OutputStream out = target == null ? OutputStream.nullOutputStream() : new FileOutputStream(target)) {
                // read returns -1 at the end of the current entry, which ends this loop and moves
                // on to the next entry.
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    if (digest != null) {
                        digest.update(buffer, 0, read);
                    }
                    out.write(buffer, 0, read);
                }
            }
        }
    }
}
