/*
 * Covers the create, read, update, delete, move, rename, copy and encryption behaviour of
 * JcrRepositoryService, using the shared repository and event list from JcrRepositoryTestBase.
 * Each test creates CIs under ids of its own, calls one family of operations, and checks three
 * things: repository state, the raw JCR nodes through jcrTemplate where needed, and the collected
 * events. clearEvents empties the static event list before every test. Tests clear it again after
 * their setup so that event() sees only the step under test. Refused operations are each expected
 * to leave neither nodes nor events behind.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.engine.spi.event.CiCopiedEvent;
import com.torrotro.deployit.engine.spi.event.CiMovedEvent;
import com.torrotro.deployit.engine.spi.event.CiRenamedEvent;
import com.torrotro.deployit.engine.spi.event.CisCreatedEvent;
import com.torrotro.deployit.engine.spi.event.CisDeletedEvent;
import com.torrotro.deployit.engine.spi.event.CisUpdatedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.repository.cis.TestCis.Host;
import com.torrotro.deployit.repository.cis.TestCis.Module;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.xlplatform.xlrepository.tck.cis.SampleCi;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;

import org.junit.Before;
import org.junit.Test;

import static com.torrotro.deployit.repository.cis.TestCis.ci;
import static org.junit.Assert.*;

public class JcrRepositoryServiceTest extends JcrRepositoryTestBase {

    /**
     * events is static and outlives a single test, so old events would otherwise satisfy event()
     * lookups.
     */
    @Before
    public void clearEvents() {
        events.clear();
    }

    @Test
    public void createsParentsFirstEachUnderItsRootAndOnlyWhereItMayLive() {
        Host host = ci(new Host(), "Infrastructure/c1");
        // Only the module is listed first, with its host passed after it. The created event still
        // lists the host before the module, so parents are created first whatever order the
        // arguments come in.
        repository.create(ci(new Module(), "Infrastructure/c1/m"), host);
        assertTrue(repository.exists("Infrastructure/c1/m"));
        assertEquals(List.of("Infrastructure/c1", "Infrastructure/c1/m"), ids(event(CisCreatedEvent.class).getCis()));
        // A SampleCi, used below as a parent under which a Module may not be created.
        repository.create(ci(new SampleCi(), "Infrastructure/c2"));
        events.clear();

        // Creating the same id a second time fails with ItemAlreadyExistsException.
        assertThrows(ItemAlreadyExistsException.class, () -> repository.create(ci(new Host(), "Infrastructure/c1")));
        // Each of these breaks a placement rule. A Host is placed under Applications although its
        // root is INFRASTRUCTURE. A Module sits directly under a root. A Module sits under a
        // SampleCi instead of a Host. A Directory has no root at all.
        assertThrows(IncorrectArgumentException.class, () -> repository.create(ci(new Host(), "Applications/c3")));
        assertThrows(IncorrectArgumentException.class, () -> repository.create(ci(new Module(), "Infrastructure/c3")));
        assertThrows(IncorrectArgumentException.class, () -> repository.create(ci(new Module(), "Infrastructure/c2/m")));
        assertThrows(IncorrectArgumentException.class, () -> repository.create(ci(new Directory(), "c3")));
        // The refused creates leave no node and publish no event.
        assertFalse(repository.exists("Applications/c3"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void readsAtDepthFollowingReferencesContainmentAndCycles() {
        Host a = ci(new Host(), "Infrastructure/r1");
        Host b = ci(new Host(), "Infrastructure/r2");
        a.address = "a";
        a.tags = Set.of("x", "y");
        b.address = "b";
        // a and b refer to each other through peer, forming a cycle, and a contains one module.
        a.peer = b;
        b.peer = a;
        repository.create(a, b, ci(new Module(), "Infrastructure/r1/m"));

        // Depth 0 gives only the CI itself, with its properties such as address left null.
        Host depth0 = repository.read("Infrastructure/r1", 0, null, true, true);
        assertNull(depth0.address);
        // At depth 1, a's own properties are filled and its peer is present but unloaded. modules
        // is filled from the child node even though a.modules was never set before the create.
        Host depth1 = repository.read("Infrastructure/r1", 1, null, true, true);
        assertEquals("a", depth1.address);
        assertEquals(Set.of("x", "y"), depth1.tags);
        assertEquals("Infrastructure/r2", depth1.peer.getId());
        assertNull(depth1.peer.address);
        assertEquals(List.of("Infrastructure/r1/m"), ids(depth1.modules));

        // The one-argument read goes deep enough to close the cycle with shared objects. The
        // peer's peer and the module's host are the very instance that was read, so each id maps
        // to one object within a read.
        Host deep = repository.read("Infrastructure/r1");
        assertEquals("b", deep.peer.address);
        assertSame(deep, deep.peer.peer);
        assertSame(deep, deep.modules.get(0).host);
        // Reading the module alone still fills its containing host.
        assertEquals("Infrastructure/r1", repository.<Module>read("Infrastructure/r1/m").host.getId());

        // The list read at depth 0 drops the unknown id instead of failing and returns only
        // Infrastructure/r1, unloaded as in the depth-0 read above.
        List<Host> skippingMissing = repository.read(List.of("Infrastructure/r1", "Infrastructure/none"), 0, true, true, true);
        assertEquals(List.of("Infrastructure/r1"), ids(skippingMissing));
        assertNull(skippingMissing.get(0).address);
    }

    @Test
    public void updatesOnlyWithTheLatestTokenAndCreatesOrUpdates() {
        repository.create(ci(new SampleCi(), "Infrastructure/u1"));
        // Two copies are read before any change. The first update succeeds and leaves the second
        // copy stale.
        SampleCi first = repository.read("Infrastructure/u1");
        SampleCi second = repository.read("Infrastructure/u1");
        first.stringProperty = "first";
        repository.update(first);
        assertEquals(List.of("Infrastructure/u1"), ids(event(CisUpdatedEvent.class).getCis()));
        events.clear();

        second.stringProperty = "second";
        // The stale copy is refused with ItemConflictException, and the stored value and the event
        // list stay as they were.
        assertThrows(ItemConflictException.class, () -> repository.update(second));
        assertEquals("first", repository.<SampleCi>read("Infrastructure/u1").stringProperty);
        assertTrue(events.isEmpty());

        first.stringProperty = "again";
        // first is current again after its successful update. createOrUpdate sends u1 through an
        // update and the new u2 through a create, publishing one event of each kind.
        repository.createOrUpdate(first, ci(new SampleCi(), "Infrastructure/u2"));
        assertEquals("again", repository.<SampleCi>read("Infrastructure/u1").stringProperty);
        assertTrue(repository.exists("Infrastructure/u2"));
        assertEquals(List.of("Infrastructure/u2"), ids(event(CisCreatedEvent.class).getCis()));
        assertEquals(List.of("Infrastructure/u1"), ids(event(CisUpdatedEvent.class).getCis()));
    }

    @Test
    public void deletesOnlyWhatIsNoLongerReferencedWithItsHistory() {
        Host a = ci(new Host(), "Infrastructure/d1");
        Host b = ci(new Host(), "Infrastructure/d2");
        a.peer = b;
        repository.create(a, b, ci(new Module(), "Infrastructure/d1/m"));
        events.clear();

        // b is still referenced by a's peer, so its delete is refused with ItemInUseException and
        // leaves b and the event list untouched.
        assertThrows(ItemInUseException.class, () -> repository.delete("Infrastructure/d2"));
        assertTrue(repository.exists("Infrastructure/d2"));
        assertTrue(events.isEmpty());

        // Deleting the contained module empties the host's modules list, which is derived from
        // child nodes.
        repository.delete("Infrastructure/d1/m");
        assertEquals(List.of(), repository.<Host>read("Infrastructure/d1").modules);
        assertEquals(List.of("Infrastructure/d1/m"), ids(event(CisDeletedEvent.class).getCis()));

        repository.update(repository.<Host>read("Infrastructure/d1"));
        // The identifier of d1's version history is captured while the node still exists, so the
        // history can be looked up after the delete.
        String historyId = jcrTemplate.execute(session -> session.getWorkspace().getVersionManager().getVersionHistory("/Infrastructure/d1").getIdentifier());
        // Deleting the referrer and the referenced CI in the same call succeeds. The unknown id is
        // passed over without an error.
        repository.delete("Infrastructure/d1", "Infrastructure/d2", "Infrastructure/unknown");
        assertFalse(repository.exists("Infrastructure/d1"));
        assertFalse(repository.exists("Infrastructure/d2"));
        // The version history node is gone as well, so deleting a CI removes its history.
        jcrTemplate.execute(session -> assertThrows(ItemNotFoundException.class, () -> session.getNodeByIdentifier(historyId)));
    }

    @Test
    public void movesRenamesAndCopiesButNeverARootOrOntoItself() {
        repository.create(ci(new Directory(), "Infrastructure/dir"), ci(new Host(), "Infrastructure/mv"));
        repository.move("Infrastructure/mv", "Infrastructure/dir/mv");
        assertFalse(repository.exists("Infrastructure/mv"));
        assertEquals("Infrastructure/dir/mv", event(CiMovedEvent.class).getNewId());
        // A move into another root is refused.
        assertThrows(IncorrectArgumentException.class, () -> repository.move("Infrastructure/dir/mv", "Applications/mv"));

        repository.rename("Infrastructure/dir/mv", "renamed");
        assertTrue(repository.exists("Infrastructure/dir/renamed"));
        // The renamed event carries the CI under its old id. rename takes a bare name, so a name
        // containing a slash is refused, and renaming a root fails.
        assertEquals("Infrastructure/dir/mv", event(CiRenamedEvent.class).getCi().getId());
        assertThrows(IncorrectArgumentException.class, () -> repository.rename("Infrastructure/dir/renamed", "a/b"));
        assertThrows(DeployitException.class, () -> repository.rename("Infrastructure", "Hosts"));

        // The copy is recursive: the child appears under dir2 while the source tree stays in
        // place.
        repository.copy("Infrastructure/dir", "Infrastructure/dir2");
        assertTrue(repository.exists("Infrastructure/dir2/renamed"));
        assertTrue(repository.exists("Infrastructure/dir/renamed"));
        assertEquals("Infrastructure/dir2", event(CiCopiedEvent.class).getNewId());
        // Copying onto itself or copying a root are both refused.
        assertThrows(IncorrectArgumentException.class, () -> repository.copy("Infrastructure/dir2", "Infrastructure/dir2"));
        assertThrows(IncorrectArgumentException.class, () -> repository.copy("Infrastructure", "Applications/Infrastructure"));
        // The set holds a valid copy followed by an invalid one. Executing it fails and dir3 is
        // not left behind, so a change set applies all or nothing.
        ChangeSet failing = new ChangeSet();
        failing.copy("Infrastructure/dir", "Infrastructure/dir3");
        failing.copy("Infrastructure/dir", "Infrastructure/dir");
        assertThrows(IncorrectArgumentException.class, () -> repository.execute(failing));
        assertFalse(repository.exists("Infrastructure/dir3"));
        assertTrue(repository.exists("Infrastructure"));
    }

    @Test
    public void storesPasswordsEncryptedAndReadsThemPlain() {
        Host host = ci(new Host(), "Infrastructure/pw");
        host.password = "s3cret";
        host.secrets = Map.of("db", "pa55");
        repository.create(host);

        // The callback ends with return null because it needs a value to return. Inside it, the
        // raw node shows the password stored with the "{aes}" marker and the map value stored
        // without the plain secret.
        jcrTemplate.execute(session -> {
            Node node = session.getNode("/Infrastructure/pw");
            assertTrue(node.getProperty("password").getString().startsWith("{aes}"));
            assertFalse(node.getProperty("secrets").getValues()[0].getString().contains("pa55"));
            return null;
        });
        // The read decrypts both the plain password property and the values of the password map.
        Host read = repository.read("Infrastructure/pw");
        assertEquals("s3cret", read.password);
        assertEquals(Map.of("db", "pa55"), read.secrets);
    }
}
