/*
 * Exercises artifact storage and version history on the shared Jackrabbit-backed repository that
 * JcrRepositoryTestBase boots. Each test builds CIs with TestCis.ci and writes them through
 * repository. It then inspects the files handed back on read, the raw JCR node through
 * jcrTemplate, or the revisions that history keeps. Source files and work directories come from a
 * per-test TemporaryFolder, and artifact wraps them as local Overthere files. The history test
 * writes as an authenticated user, and logOut clears that identity after every test so it cannot
 * reach the next one.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.exception.UnknownLabelException;
import com.torrotro.deployit.exception.UnknownRevisionException;
import com.torrotro.deployit.repository.cis.TestCis.FileCi;
import com.torrotro.deployit.repository.cis.TestCis.FolderCi;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlplatform.xlrepository.tck.cis.SampleCi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.deployit.repository.cis.TestCis.ci;
import static org.junit.Assert.*;

public class ArtifactsAndHistoryTest extends JcrRepositoryTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Runs after each test because listsReadsAndLabelsRevisionsOfAVersionedCi puts an
     * authentication into the security context, and later tests must start without it.
     */
    @After
    public void logOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Reads the whole stream as UTF-8 text. The try-with-resources closes the stream even when the
     * read fails, so no file handle stays open in the temporary folder.
     */
    private static String content(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Wraps the file or folder in a LocalFile on the local connection, then sets the id. The same
     * instance comes back typed as the caller's subclass, so FileCi and FolderCi both use it.
     */
    private static <T extends FileCi> T artifact(T ci, String id, File file) {
        ci.setFile(new LocalFile(LocalConnection.getLocalConnection(), file));
        return ci(ci, id);
    }

    @Test
    public void storesAFileInTheRepositoryAndReadsItBackLazily() throws Exception {
        File data = temp.newFile("hello.txt");
        Files.writeString(data.toPath(), "hello");
        FileCi file = artifact(new FileCi(), "Applications/file", data);
        // The create writes fileUri and checksum back onto the passed object itself. The URI is
        // "jcr:" followed by the file's name, and the checksum is a fixed value for this five-byte
        // content.
        repository.create(file);
        assertEquals("jcr:hello.txt", file.fileUri);
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", file.checksum);

        File work = temp.newFolder("work");
        // Depth 1 with a WorkDir. Right after the read the work directory is still empty: the
        // returned file only knows its name, and nothing is written until its content is first
        // asked for.
        FileCi read = repository.read("Applications/file", 1, new WorkDir(work), true, true);
        OverthereFile lazy = read.getFile();
        assertEquals("hello.txt", lazy.getName());
        assertEquals(0, work.list().length);
        // The first getInputStream writes work/hello.txt and returns its content.
        assertEquals("hello", content(lazy.getInputStream()));
        assertEquals("hello", Files.readString(new File(work, "hello.txt").toPath()));
        // After that copy is overwritten, the lazy file returns the new text. The file is resolved
        // only once and afterwards reads the local copy, not the repository.
        Files.writeString(work.toPath().resolve("hello.txt"), "resolved once");
        assertEquals("resolved once", content(lazy.getInputStream()));

        // An update that carries the CI exactly as read leaves the stored bytes unchanged.
        repository.update(repository.<FileCi>read("Applications/file"));
        assertEquals("hello", content(repository.<FileCi>read("Applications/file").getFile().getInputStream()));
        // An artifact CI with no file set is refused with IncorrectArgumentException.
        assertThrows(IncorrectArgumentException.class, () -> repository.create(ci(new FileCi(), "Applications/nofile")));
    }

    @Test
    public void zipsAFolderOnTheWayInAndExplodesItOnTheWayOut() throws Exception {
        // One file at the top and one inside a subfolder, so the round trip must keep nesting.
        File site = temp.newFolder("site");
        Files.writeString(site.toPath().resolve("index.html"), "<p/>");
        Files.createDirectory(site.toPath().resolve("css"));
        Files.writeString(site.toPath().resolve("css/a.css"), "p {}");
        repository.create(artifact(new FolderCi(), "Applications/site", site));
        // The folder is stored as one $data property on its node. Its first two characters are
        // "PK", the start of a ZIP archive, which shows the folder was zipped on the way in.
        assertEquals("PK", jcrTemplate.execute(session -> session.getNode("/Applications/site").getProperty("$data").getString().substring(0, 2)));

        File work = temp.newFolder("work");
        FolderCi read = repository.read("Applications/site", 1, new WorkDir(work), true, true);
        assertTrue(read.getFile().isDirectory());
        // The names are sorted before comparison so the check does not depend on the order in
        // which listFiles returns entries.
        assertEquals(List.of("css", "index.html"), read.getFile().listFiles().stream().map(OverthereFile::getName).sorted().collect(Collectors.toList()));
        // The unpacked tree lands under work/site, keeping the folder's own name as its top
        // directory.
        assertEquals("p {}", Files.readString(work.toPath().resolve("site/css/a.css")));
    }

    @Test
    public void listsReadsAndLabelsRevisionsOfAVersionedCi() {
        // Writes happen as "admin" so that the revisions carry that user name, which is checked
        // below.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", "admin"));
        String id = "Infrastructure/versioned";
        SampleCi ci = ci(new SampleCi(), id);
        ci.stringProperty = "v0";
        repository.create(ci);
        ci.stringProperty = "v1";
        repository.update(ci);
        ci.stringProperty = "v2";
        repository.update(ci);

        // One create and two updates: v0 becomes revision 1.0, v1 becomes 1.1, and the live state
        // v2 is listed as "current".
        List<ConfigurationItemRevision> revisions = history.getVersionRevisions(id);
        assertEquals(List.of("1.0", "1.1", "current"), revisions.stream().map(ConfigurationItemRevision::getRevisionName).collect(Collectors.toList()));
        assertEquals("admin", revisions.get(0).getUsername());
        SampleCi first = history.readRevision(id, "1.0");
        assertEquals("v0", first.stringProperty);
        // A revision read back carries the CI's own id, not a location inside the version store.
        assertEquals(id, first.getId());

        history.labelRevision(id, "1.1", "released");
        assertEquals("v1", history.<SampleCi>readRevisionByLabel(id, "released").stringProperty);
        // Labelling 1.0 with "released" after 1.1 already had that label moves the label. The read
        // by label now gives v0, so a label names one revision at a time.
        history.labelRevision(id, "1.0", "released");
        assertEquals("v0", history.<SampleCi>readRevisionByLabel(id, "released").stringProperty);

        // Unknown revision names fail on both read and label, and an unknown label fails with its
        // own exception type.
        assertThrows(UnknownRevisionException.class, () -> history.readRevision(id, "9.9"));
        assertThrows(UnknownRevisionException.class, () -> history.labelRevision(id, "9.9", "x"));
        assertThrows(UnknownLabelException.class, () -> history.readRevisionByLabel(id, "unknown"));
    }
}
