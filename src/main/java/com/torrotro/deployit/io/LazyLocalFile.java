package com.torrotro.deployit.io;

import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;

/**
 * A local file that SourceArtifactFile makes lazy: its proxies resolve the artifact's data to
 * disk when first needed.
 */
public class LazyLocalFile extends LocalFile {
    public LazyLocalFile(LocalConnection connection, File file) {
        super(connection, file);
    }
}
