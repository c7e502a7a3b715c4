package com.torrotro.deployit.plugin.api.udm.artifact;

/**
 * A source artifact whose file is a directory, stored zipped.
 */
public interface FolderArtifact extends SourceArtifact {
}
