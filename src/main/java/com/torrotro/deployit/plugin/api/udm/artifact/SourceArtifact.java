package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.overthere.OverthereFile;

/**
 * An artifact whose data is a file, either set on it or found through its file URI.
 */
public interface SourceArtifact extends Artifact {
    OverthereFile getFile();

    void setFile(OverthereFile file);

    String getFileUri();
}
