/*
 * Defines configuration item types that cover each storage feature the repository tests check.
 * These features are plain and password properties, sets, maps, references, containment,
 * subtyping, and file and folder artifacts. ci sets an id and returns the same object typed as
 * given, so a CI can be built and passed inline.
 */
package com.torrotro.deployit.repository.cis;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.overthere.OverthereFile;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.APPLICATIONS;
import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.INFRASTRUCTURE;

/**
 * The repository tests' own types.
 */
public class TestCis {

    /**
     * Every property is optional, so tests set only what they check. peer is a plain reference
     * that may form a cycle, while modules is a containment list filled from child nodes.
     */
    @Metadata(root = INFRASTRUCTURE)
    public static class Host extends BaseConfigurationItem {
        @Property(required = false) public String address;
        @Property(required = false, password = true) public String password;
        @Property(required = false, password = true) public Map<String, String> secrets;
        @Property(required = false) public Set<String> tags;
        @Property(required = false) public Host peer;
        @Property(required = false, asContainment = true) public List<Module> modules;
    }

    /**
     * Adds nothing, so type searches for Host also find it.
     */
    @Metadata(root = INFRASTRUCTURE)
    public static class WebHost extends Host {
    }

    /**
     * Has no root of its own; host is its containing parent, and the tests create Modules only
     * under a Host.
     */
    @Metadata
    public static class Module extends BaseConfigurationItem {
        @Property(asContainment = true) public Host host;
    }

    @Metadata(root = APPLICATIONS)
    public static class FileCi extends BaseConfigurationItem implements SourceArtifact {
        private OverthereFile file;
        @Property(required = false) public String checksum;
        @Property(required = false) public String fileUri;

        @Override
        public OverthereFile getFile() {
            return file;
        }

        @Override
        public void setFile(OverthereFile file) {
            this.file = file;
        }

        @Override
        public String getFileUri() {
            return fileUri;
        }
    }

    /**
     * Shares FileCi's fields; as a FolderArtifact its content is stored zipped and unpacked as a
     * directory on read.
     */
    @Metadata(root = APPLICATIONS)
    public static class FolderCi extends FileCi implements FolderArtifact {
    }

    public static <T extends BaseConfigurationItem> T ci(T ci, String id) {
        ci.setId(id);
        return ci;
    }
}
