/*
 * Builds javassist proxies of LazyLocalFile whose method calls go to a handler, so a source
 * artifact is copied or unpacked to disk only when a call needs it. The proxy class is generated
 * once, and each proxy is built with the local connection and a null file, so its behaviour comes
 * from the handler set on it. A LazySourceFileHandler answers a few queries itself. On any other
 * call it resolves the artifact into the work directory, sets a second proxy with a
 * ResolvedSourceFileHandler as the artifact's file, and forwards the call. Later calls see that
 * the artifact's file is no longer lazy and go straight to the resolved file.
 */
package com.torrotro.deployit.io;

import com.google.common.io.ByteSource;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URISyntaxException;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

/**
 * Constructs lazy resolving files.
 */
public class SourceArtifactFile {
    /**
     * Generated once when the class loads; both create methods instantiate this class and differ
     * only in the handler they set on the instance.
     */
    private static final Class<LazyLocalFile> proxyClass = createProxyClass();

    private SourceArtifactFile() {
    }

    /**
     * setUseCache(false) makes this factory generate its own class instead of reusing a cached
     * one, and setUseWriteReplace(false) stops javassist from adding its writeReplace method to
     * the proxy.
     */
    private static Class<LazyLocalFile> createProxyClass() {
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setSuperclass(LazyLocalFile.class);
        proxyFactory.setUseCache(false);
        proxyFactory.setUseWriteReplace(false);
        return (Class<LazyLocalFile>) proxyFactory.createClass();
    }

    public static LazyLocalFile create(SourceArtifact artifact, String filename, WorkDir workDir) {
        try {
            // Uses the superclass's (LocalConnection, File) constructor with a null file, since
            // the handler, not the proxy's own state, supplies the behaviour.
            Constructor<?> constructor = proxyClass.getConstructor(LocalConnection.class, File.class);
            LazyLocalFile proxy = (LazyLocalFile) constructor.newInstance(LocalConnection.getLocalConnection(), null);
            ((ProxyObject) proxy).setHandler(new LazySourceFileHandler(artifact, filename, workDir));
            return proxy;
        } catch (Exception e) {
            // Any reflection or instantiation failure is rethrown unchecked, with the cause kept.
            throw new RuntimeException("Failed to create a proxy.", e);
        }
    }

    /**
     * Without a work directory, the artifact is resolved into a new one under the temporary folder.
     */
    public static LazyLocalFile withNullableWorkDir(String filename, SourceArtifact artifact, WorkDir workDir) {
        // Note the argument order differs from create. The fallback work directory comes from a
        // WorkDirFactory rooted at the JVM's java.io.tmpdir, asked for a new directory with
        // "artifact".
        return create(artifact, filename, workDir != null ? workDir : new WorkDirFactory(new File(System.getProperty("java.io.tmpdir"))).newWorkDir("artifact"));
    }

    /**
     * Package-private: wraps a file that is already resolved, so the artifact keeps a proxy of the
     * same class as its file after resolution.
     */
    static LazyLocalFile create(LocalFile toBeWrapped, SourceArtifact sourceArtifact) {
        try {
            Constructor<?> constructor = proxyClass.getConstructor(LocalConnection.class, File.class);
            LazyLocalFile proxy = (LazyLocalFile) constructor.newInstance(LocalConnection.getLocalConnection(), null);
            ((ProxyObject) proxy).setHandler(new ResolvedSourceFileHandler(toBeWrapped, sourceArtifact));
            return proxy;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create a proxy.", e);
        }
    }

    public static class LazySourceFileHandler implements MethodHandler, Serializable {

        private SourceArtifact artifact;
        private String filename;
        private WorkDir workDir;

        public LazySourceFileHandler(SourceArtifact artifact, String filename, WorkDir workDir) {
            this.artifact = artifact;
            this.filename = filename;
            this.workDir = workDir;
        }

        /**
         * Synchronized so concurrent calls on one handler do not resolve and write the same file
         * at once. While the artifact's file is a lazy proxy, getName, exists, isFile,
         * isDirectory and getRawStream are answered without writing to workDir. Any other call
         * resolves the artifact to a local file and installs a wrapping proxy as its file, once.
         */
        @Override
        public synchronized Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            // The test looks at the artifact's current file, not at self. After resolution
            // replaces that file with a ResolvedSourceFileHandler proxy, this branch is skipped.
            // Example: a first isFile call returns without touching disk, a later getPath call
            // resolves, and from then on even getName is forwarded to the local file.
            if (ProxyFactory.isProxyClass(artifact.getFile().getClass()) && ((ProxyObject) artifact.getFile()).getHandler() instanceof LazySourceFileHandler) {
                if (thisMethod.getName().equals("getName")) {
                    return filename;
                }
                if (thisMethod.getName().equals("exists")) {
                    return true;
                }
                if (thisMethod.getName().equals("isFile")) {
                    // Decided by the Java class here, while resolveToLocalFile decides folder
                    // handling from the artifact's registered type.
                    return !(artifact instanceof FolderArtifact);
                }
                if (thisMethod.getName().equals("isDirectory")) {
                    return artifact instanceof FolderArtifact;
                }
                if (thisMethod.getName().equals("getRawStream")) {
                    // Streams straight from the resolver without writing to workDir; closing the
                    // returned stream also closes the resolved artifact.
                    return getByteSource(ArtifactResolverRegistry.resolve(artifact)).openStream();
                }
                // Do the actual resolution to a local file
                artifact.setFile(create(resolveToLocalFile(), artifact));
            }
            // Answered here whether or not resolution has happened, so it is never forwarded to
            // the file.
            if (thisMethod.getName().equals("underlyingArtifact")) {
                return artifact;
            }
            // Runs the method on the artifact's current file, normally the resolved proxy, which
            // forwards it to the local copy.
            return thisMethod.invoke(artifact.getFile(), args);
        }

        /** Unpacks the configured source artifact to a local file.
         * @return the unpacked local file.
         */
        private LocalFile resolveToLocalFile() throws URISyntaxException {
            // The target keeps the configured filename inside workDir, whatever name the resolver
            // uses.
            LocalFile localFile = workDir.newFile(filename);
            ResolvedArtifactFile resolvedArtifactFile = ArtifactResolverRegistry.resolve(artifact);
            // Folder artifacts are unpacked as an archive into a new directory; any other artifact
            // is copied byte for byte into the file.
            if (isFolderArtifact()) {
                localFile.mkdir();

                try {
                    Exploder.explode(getByteSource(resolvedArtifactFile), localFile.getFile(), null);
                } catch (IOException e) {
                    // The IOException is wrapped in the unchecked RuntimeIOException, naming the
                    // artifact id and the target path.
                    throw new RuntimeIOException("Could not extract data from " + artifact.getId() + " to directory " + localFile.getPath(), e);
                }
            } else {
                final OutputStream outputStream = localFile.getOutputStream();
                try {
                    getByteSource(resolvedArtifactFile).copyTo(outputStream);
                } catch (IOException e) {
                    throw new RuntimeIOException("Could not copy data from " + artifact.getId() + " to file " + localFile.getPath(), e);
                } finally {
                    // Closed in finally so the output stream is released on failure too, and a
                    // close error cannot hide the copy error.
                    Closeables.closeQuietly(outputStream);
                }
            }
            return localFile;
        }

        /**
         * Each openStream opens a new stream from the resolved artifact and ties the artifact's
         * close to that stream's close. Whoever closes the stream therefore releases the artifact.
         * ResolvedSourceFileHandler reuses it.
         */
        private static ByteSource getByteSource(ResolvedArtifactFile resolvedArtifactFile) {
            return new ByteSource() {
                @Override
                public InputStream openStream() throws IOException {
                    final InputStream is = resolvedArtifactFile.openStream();
                    return new InputStream() {
                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            return is.read(b, off, len);
                        }

                        @Override
                        public int read(byte[] b) throws IOException {
                            return is.read(b);
                        }

                        @Override
                        public int read() throws IOException {
                            return is.read();
                        }

                        @Override
                        public void close() throws IOException {
                            // The finally makes sure the resolved artifact is closed even if
                            // closing the inner stream throws.
                            try {
                                is.close();
                            } finally {
                                resolvedArtifactFile.close();
                            }
                        }
                    };
                }
            };
        }

        private boolean isFolderArtifact() {
            // Uses the type system's subtype check, so registered subtypes of FolderArtifact are
            // unpacked as folders too.
            return artifact.getType().isSubTypeOf(Type.valueOf(FolderArtifact.class));
        }
    }

    /**
     * Every call goes to the resolved local file except getRawStream, which resolves the source
     * artifact again and returns its stream; closing that stream also closes the resolved artifact.
     */
    public static class ResolvedSourceFileHandler implements MethodHandler, Serializable {
        private final LocalFile wrapped;
        private final SourceArtifact sourceArtifact;

        public ResolvedSourceFileHandler(LocalFile wrapped, SourceArtifact sourceArtifact) {
            this.wrapped = wrapped;
            this.sourceArtifact = sourceArtifact;
        }

        @Override
        public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            if (thisMethod.getName().equals("getRawStream")) {
                return LazySourceFileHandler.getByteSource(ArtifactResolverRegistry.resolve(sourceArtifact)).openStream();
            }
            // Forwarded reflectively; an exception thrown by the target reaches the caller wrapped
            // in InvocationTargetException, as Method.invoke does.
            return thisMethod.invoke(wrapped, args);
        }
    }
}
