/*
 * Checks that copyToTemp copies both a directory tree and a single file to a new place with the
 * same content.
 */
package com.torrotro.xlplatform.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class FileTestUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copiesFileAndDirectoryToNewTempPlace() throws Exception {
        File dir = folder.newFolder("app");
        // The file sits one directory deeper. Commons IO creates the missing sub directory when it
        // writes.
        File file = new File(dir, "sub/app.zip");
        FileUtils.writeStringToFile(file, "data", StandardCharsets.UTF_8);

        File dirCopy = FileTestUtils.copyToTemp(dir);
        assertTrue(dirCopy.isDirectory());
        // The nested file's content shows the copy is recursive.
        assertEquals("data", FileUtils.readFileToString(new File(dirCopy, "sub/app.zip"), StandardCharsets.UTF_8));

        File fileCopy = FileTestUtils.copyToTemp(file);
        // The copy must be a different path, and the next line compares its bytes with the source.
        assertNotEquals(file, fileCopy);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(fileCopy.toPath()));
        FileUtils.deleteDirectory(dirCopy);
    }
}
