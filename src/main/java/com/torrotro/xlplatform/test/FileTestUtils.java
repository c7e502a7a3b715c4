/*
 * Copies a file or directory to a new temporary path marked for deletion on JVM exit, and returns
 * that copy.
 */
package com.torrotro.xlplatform.test;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileTestUtils {
    public static File copyToTemp(File input) throws IOException {
        File output;
        if (input.isDirectory()) {
            output = File.createTempFile("tempdir", "");
            // createTempFile makes a regular file, so it is swapped for a directory at the same
            // unique path.
            output.delete();
            output.mkdir();
        } else {
            // Every copied file gets a ".zip" suffix, whatever the input's type.
            output = File.createTempFile(input.getName(), ".zip");
        }
        output.deleteOnExit();
        if (input.isDirectory()) {
            FileUtils.copyDirectory(input, output);
        } else {
            FileUtils.copyFile(input, output);
        }
        return output;
    }
}
