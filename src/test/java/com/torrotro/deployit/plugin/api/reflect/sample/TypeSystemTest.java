/*
 * Checks the type system after LocalBooter.boot. It covers type names from classes and strings,
 * subtyping through superclasses and interfaces, and the roots, versioning and property metadata
 * of descriptors. It also covers instance creation, setting properties from strings, and the list
 * of CI roots. The nested Server, WebServer and Module classes and the Container interface are
 * sample types whose annotations the assertions read back under the sample prefix, while SampleCi
 * covers a versioned type and the conversion of its own properties.
 */
package com.torrotro.deployit.plugin.api.reflect.sample;

import com.torrotro.deployit.booter.local.CiRoots;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.repository.core.Securable;
import com.torrotro.deployit.repository.internal.Root;
import com.torrotro.xlplatform.xlrepository.tck.cis.SampleCi;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TypeSystemTest {

    public interface Container extends ConfigurationItem {
    }

    public enum Mode { ON, OFF }

    /**
     * versioned = false makes Server's descriptor unversioned, unlike SampleCi's.
     */
    @Metadata(root = ConfigurationItemRoot.INFRASTRUCTURE, versioned = false)
    public static class Server extends BaseConfigurationItem implements Container {
        @Property(password = true) String secret;
        /**
         * The alias "port" shows up in getAliases, while the descriptor's name stays portNumber.
         */
        @Property(aliases = {"port"}) int portNumber;
        @Property Boolean secure;
        @Property Mode mode;
        @Property Date since;
        @Property(isTransient = true) String state;
        @Property Set<String> names;
        @Property List<String> tags;
        @Property Map<String, String> env;
        /**
         * A set of Module held as containment gives kind SET_OF_CI with referenced type Module.
         */
        @Property(asContainment = true) Set<Module> modules;
        /**
         * A list of Server gives LIST_OF_CI with referenced type Server.
         */
        @Property List<Server> peers;
    }

    /**
     * Adds docRoot on top of Server's properties; the descriptor lists it after all the inherited
     * ones.
     */
    @Metadata(root = ConfigurationItemRoot.INFRASTRUCTURE)
    public static class WebServer extends Server {
        @Property String docRoot;
    }

    @Metadata
    public static class Module extends BaseConfigurationItem {
        /**
         * Points back at Server, which is the referenced type the descriptor test reads.
         */
        @Property(asContainment = true) Server server;
    }

    private static final Type SERVER = Type.valueOf(Server.class);
    private static final Type WEB_SERVER = Type.valueOf(WebServer.class);
    private static final Type CONTAINER = Type.valueOf(Container.class);

    @BeforeClass
    public static void boot() {
        // Booted once for the class so that every Type.valueOf below resolves against registered
        // descriptors.
        LocalBooter.boot();
    }

    @Test
    public void typesFromClassesAndNames() {
        Type sampleCi = Type.valueOf(SampleCi.class);
        // Type names join a prefix and the simple class name with a dot.
        assertThat(sampleCi.toString(), equalTo("repo-tck.SampleCi"));
        assertThat(Type.valueOf("repo-tck.SampleCi"), equalTo(sampleCi));
        assertTrue(sampleCi.exists());
        assertThat(Type.valueOf(Directory.class).toString(), equalTo("core.Directory"));
        assertThat(Type.valueOf(Root.class).toString(), equalTo("core.Root"));
        assertThat(Type.valueOf(ConfigurationItem.class).toString(), equalTo("udm.ConfigurationItem"));
        assertTrue(Type.valueOf("core.Root").exists());
        assertFalse(Type.valueOf("repo-tck.Unknown").exists());
        // Unknown names and unannotated interfaces both give a Type whose exists() is false,
        // rather than an error.
        assertFalse(CONTAINER.exists());
    }

    @Test
    public void subtypesCountSuperclassesAndInterfaces() {
        // Subtypes are found through the interface as well as through inheritance; a type is not
        // its own subtype, as Server's result shows.
        assertThat(DescriptorRegistry.getSubtypes(CONTAINER), containsInAnyOrder(SERVER, WEB_SERVER));
        assertThat(DescriptorRegistry.getSubtypes(SERVER), containsInAnyOrder(WEB_SERVER));
        assertThat(DescriptorRegistry.getSubtypes(Type.valueOf(Securable.class)), hasItems(Type.valueOf(Directory.class), Type.valueOf(Root.class)));
        assertTrue(WEB_SERVER.isSubTypeOf(SERVER));
        assertTrue(WEB_SERVER.instanceOf(CONTAINER));
        assertTrue(SERVER.instanceOf(SERVER));
        // isSubTypeOf is strict, while instanceOf also holds for the type itself.
        assertFalse(SERVER.isSubTypeOf(SERVER));
        assertFalse(SERVER.instanceOf(WEB_SERVER));
        Descriptor webServer = WEB_SERVER.getDescriptor();
        assertTrue(webServer.isAssignableTo(Container.class));
        assertTrue(webServer.isAssignableTo(CONTAINER));
        assertFalse(SERVER.getDescriptor().isAssignableTo(WebServer.class));
        assertFalse(SERVER.getDescriptor().isAssignableTo(WEB_SERVER));
    }

    @Test
    public void descriptorsTellRootVersioningAndProperties() {
        Descriptor sampleCi = DescriptorRegistry.getDescriptor("repo-tck.SampleCi");
        assertThat(sampleCi.getRoot(), equalTo(ConfigurationItemRoot.INFRASTRUCTURE));
        assertThat(sampleCi.getRootName(), equalTo("Infrastructure"));
        assertTrue(sampleCi.isVersioned());
        assertFalse(SERVER.getDescriptor().isVersioned());
        assertThat(Type.valueOf(Module.class).getDescriptor().getRootName(), nullValue());

        Map<String, PropertyKind> kinds = new LinkedHashMap<>();
        for (PropertyDescriptor pd : WEB_SERVER.getDescriptor().getPropertyDescriptors()) {
            kinds.put(pd.getName(), pd.getKind());
        }
        // Inherited properties come first in field order, then WebServer's own; int maps to
        // INTEGER and Boolean to BOOLEAN, while the password and transient strings stay STRING.
        assertThat(kinds.toString(), equalTo("{secret=STRING, portNumber=INTEGER, secure=BOOLEAN, mode=ENUM, since=DATE, state=STRING, "
                + "names=SET_OF_STRING, tags=LIST_OF_STRING, env=MAP_STRING_STRING, modules=SET_OF_CI, peers=LIST_OF_CI, docRoot=STRING}"));

        Descriptor server = SERVER.getDescriptor();
        assertThat(server.getPropertyDescriptor("portNumber").getAliases(), equalTo(Arrays.asList("port")));
        // The fully qualified name is the type name followed by the property name.
        assertThat(server.getPropertyDescriptor("portNumber").getFqn(), equalTo("sample.Server.portNumber"));
        assertTrue(server.getPropertyDescriptor("secret").isPassword());
        assertTrue(server.getPropertyDescriptor("state").isTransient());
        assertFalse(server.getPropertyDescriptor("secret").isTransient());
        assertTrue(server.getPropertyDescriptor("modules").isAsContainment());
        assertThat(server.getPropertyDescriptor("modules").getReferencedType(), equalTo(Type.valueOf(Module.class)));
        assertThat(server.getPropertyDescriptor("peers").getReferencedType(), equalTo(SERVER));
        assertThat(Type.valueOf(Module.class).getDescriptor().getPropertyDescriptor("server").getReferencedType(), equalTo(SERVER));
        // A property that only a subclass declares is not found on the superclass descriptor,
        // which returns null.
        assertThat(server.getPropertyDescriptor("docRoot"), nullValue());
    }

    @Test
    public void newInstanceHasIdAndType() {
        // newInstance creates the class registered under the name and sets the given id.
        ConfigurationItem ci = Type.valueOf("repo-tck.SampleCi").getDescriptor().newInstance("Infrastructure/sample");
        assertTrue(ci instanceof SampleCi);
        assertThat(ci.getId(), equalTo("Infrastructure/sample"));
        assertThat(ci.getType(), equalTo(Type.valueOf(SampleCi.class)));
    }

    @Test
    public void propertiesAreSetFromStoredStrings() {
        SampleCi ci = new SampleCi();
        Descriptor descriptor = ci.getType().getDescriptor();
        // set parses stored strings by kind: "42" becomes 42, and "TWO" becomes the enum constant.
        descriptor.getPropertyDescriptor("intProperty").set(ci, "42");
        descriptor.getPropertyDescriptor("enumProperty").set(ci, "TWO");
        ci.setProperty("stringProperty", "text");
        assertThat(ci.intProperty, equalTo(42));
        assertThat(ci.enumProperty, equalTo(SampleCi.SampleEnum.TWO));
        assertThat(ci.getProperty("stringProperty"), equalTo("text"));
        assertTrue(ci.hasProperty("intProperty"));
        assertFalse(ci.hasProperty("checksum"));

        Server server = new Server();
        PropertyDescriptor secure = SERVER.getDescriptor().getPropertyDescriptor("secure");
        secure.set(server, "true");
        assertThat(secure.get(server), equalTo(true));
        SERVER.getDescriptor().getPropertyDescriptor("portNumber").set(server, "8080");
        // Setting by the property name stores into the int field, so "8080" becomes 8080.
        assertThat(server.portNumber, equalTo(8080));

        // Each bad input is refused with IncorrectArgumentException: a non-number for an int, a
        // constant absent from SampleEnum, "maybe" for a boolean, and a property name SampleCi
        // lacks.
        assertRefused(() -> descriptor.getPropertyDescriptor("intProperty").set(ci, "forty"));
        assertRefused(() -> descriptor.getPropertyDescriptor("enumProperty").set(ci, "THREE"));
        assertRefused(() -> secure.set(server, "maybe"));
        assertRefused(() -> ci.setProperty("unknown", "x"));
    }

    /**
     * Fails when the setter returns normally; any other exception escapes and fails the test as an
     * error.
     */
    private static void assertRefused(Runnable setter) {
        try {
            setter.run();
            fail("expected the value to be refused");
        } catch (IncorrectArgumentException expected) {
        }
    }

    @Test
    public void ciRootsAreTheFourRootNodes() {
        // Compared as a list, so the order of the four roots matters too.
        assertThat(CiRoots.all(), equalTo(Arrays.asList("Applications", "Environments", "Infrastructure", "Configuration")));
    }
}
