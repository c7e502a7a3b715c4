package com.torrotro.deployit.io;

import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.overthere.OverthereFile;

import javassist.util.proxy.ProxyObject;

public class ArtifactFileUtils {

    /**
     * True when the artifact has a file of its own or one resolved to disk; false without a file
     * or while its file is still the lazy one read from the repository and not yet resolved.
     */
    public static boolean hasRealOrResolvedFile(SourceArtifact artifact) {
        OverthereFile file = artifact.getFile();
        return file != null && !(file instanceof ProxyObject && ((ProxyObject) file).getHandler() instanceof SourceArtifactFile.LazySourceFileHandler);
    }
}
