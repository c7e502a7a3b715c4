package com.torrotro.xlplatform.artifact.resolution;

import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.xlplatform.artifact.resolution.jcr.JcrArtifactResolver;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Finds an artifact's data from its file URI. The one resolver here is the repository's own
 * ("jcr:" URIs).
 */
public class ArtifactResolverRegistry {

    /**
     * True when a resolver handles the artifact's file URI and can find its data.
     */
    public static boolean validate(SourceArtifact artifact) {
        return JcrArtifactResolver.canHandle(artifact.getFileUri()) && JcrArtifactResolver.validate(artifact);
    }

    public static ResolvedArtifactFile resolve(SourceArtifact artifact) {
        checkArgument(JcrArtifactResolver.canHandle(artifact.getFileUri()), "No resolver for file URI [%s] of artifact %s", artifact.getFileUri(), artifact.getId());
        return JcrArtifactResolver.resolve(artifact);
    }
}
