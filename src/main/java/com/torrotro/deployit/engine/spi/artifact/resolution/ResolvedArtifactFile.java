package com.torrotro.deployit.engine.spi.artifact.resolution;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data of an artifact found by a resolver; close releases what the resolver holds for it.
 */
public interface ResolvedArtifactFile extends Closeable {
    InputStream openStream() throws IOException;
}
