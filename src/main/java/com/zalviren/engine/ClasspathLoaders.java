package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.loader.IsolatedUrlClassLoader;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.sandbox.execution.TemporaryThreadDomain;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * This class holds a tuple of classpath and associated classloaders.
 *
 * Processing of classpaths includes conversion to URL class loaders; JMOD entries are extracted
 * to temporary jars first.
 */
public class ClasspathLoaders implements ClearableCloseable {
    /**
     * Extracted JMOD jars, deleted in close(). A path is recorded before its jar is written, so a
     * partly written file is also removed.
     */
    private final Set<Path> createdTempPaths = new LinkedHashSet<>();

    /** The processed classpath. */
    private final ResettableLazy<Classpath> classpath;
    /** A class loader that only has the code under test. */
    private final ResettableLazy<ClassLoader> codeUnderTestLoader;
    /** A class loader that has the code under test and test dependencies. */
    private final ResettableLazy<ClassLoader> classpathLoader;
    private static Logger logger = Loggers.getLogger(ClasspathLoaders.class);

    /**
     * Processing, including JMOD extraction, is deferred until the classpath is first requested.
     */
    public ClasspathLoaders(final Classpath classpath) {
        this(() -> classpath);
    }

    private ClasspathLoaders(final Supplier<Classpath> getClasspath) {
        this.classpath =
            new ResettableLazy<>(() -> {
                // Entries are processed one by one in order. Code-under-test entries keep that
                // flag through withEntries, which later separates the two loaders.
                final Classpath originalClasspath = getClasspath.get();
                Classpath processedClasspath = Classpath.buildClasspath();
                for (final Path entry : originalClasspath) {
                    if (originalClasspath.isCodeUnderTest(entry)) {
                        processedClasspath = processedClasspath.withEntries(resolveEntry(entry));
                    } else {
                        processedClasspath = processedClasspath.withFullEntries(resolveEntry(entry));
                    }
                }
                return processedClasspath;
            });
        this.codeUnderTestLoader =
            new ResettableLazy<>(() -> {
                final Classpath classpath = this.classpath.get();
                // Only entries flagged as code under test, so test dependencies are not loadable
                // here.
                return buildLoader(classpath, classpath::isCodeUnderTest);
            });
        this.classpathLoader =
            new ResettableLazy<>(() -> {
                final Classpath classpath = this.classpath.get();
                return buildLoader(classpath, path -> true);
            });
    }

    @Override
    public int clear() {
        // Only the full loader is reset. The processed classpath, its temp jars and the
        // code-under-test loader stay, so rebuilding does not extract JMODs again.
        return this.classpathLoader.clear();
    }

    /** Disposes and clears external resources. */
    @Override
    public void close() {
        // Loaders are closed before their temp jars are deleted.
        this.classpathLoader.close();
        this.codeUnderTestLoader.close();

        for (final Path tempPath : this.createdTempPaths) {
            try {
                // On failure the file stays on disk.
                Files.deleteIfExists(tempPath);
            } catch (IOException e) {
                // Deleting temp (JMOD Jar) files can be unsuccessful; the failure is ignored.
            }
        }
    }

    /** @return The current Classpath value. */
    public final Classpath getClasspath() {
        return classpath.get();
    }

    /** @return The current codeUnderTestLoader value. */
    public final ClassLoader getCodeUnderTestLoader() {
        return codeUnderTestLoader.get();
    }

    /** @return Get a class loader which contains the code under test and all test dependencies. */
    public ClassLoader getClassLoader() {
        return this.classpathLoader.get();
    }

    private static IsolatedUrlClassLoader buildLoader(
        final Classpath classpath,
        final Predicate<Path> pathPredicate) {
        // URLs follow classpath order.
        List<URL> urls = new ArrayList<>();
        for (final Path path : classpath.stream().filter(pathPredicate).collect(Collectors.toList())) {
            try {
                urls.add(path.toUri().toURL());
            } catch (final MalformedURLException e) {
                throw new IllegalArgumentException("Unable to convert classpath entry to URL: " + path, e);
            }
        }
        // Now make a classloader which only has the entries of the filtered classpath,
        // with a null parent classloader.
        return new IsolatedUrlClassLoader(urls.toArray(new URL[0]), null);
    }

    private Path resolveEntry(final Path entry) {
        // When using a jdk jmod, we unpack it temporarily into a jar
        // and use this temporary location instead.
        if (Files.isRegularFile(entry) && entry.toString().endsWith(".jmod")) {
            // extractJmod yields a ".jar" path, so this recursion ends in canonicalPath.
            return resolveEntry(extractJmod(entry)); // convert to real file and Path
        }
        return canonicalPath(entry);
    }

    private Path extractJmod(final Path jmod) {
        try (final TemporaryThreadDomain ignored = ExecutionContext.switchToCodeUnderOurControl()) {
            // The real path is stored so that it matches the canonical form used everywhere else.
            final Path tempPath = Files.createTempFile("jmod", ".jar").toRealPath();
            this.createdTempPaths.add(tempPath);

            // Read JMOD and output a corresponding JAR, streaming the entries
            try (final InputStream is = Files.newInputStream(jmod)) {
                // Check magic number and version
                if (((char) is.read()) != 'J' || ((char) is.read()) != 'M' || is.read() != 1 || is.read() != 0) {
                    // These reads consume the 4-byte header, so JarInputStream starts at the zip
                    // data that follows it.
                    throw new IllegalArgumentException("Unexpected JMOD version: " + jmod);
                }

                try (final JarInputStream jis = new JarInputStream(is);
                     final JarOutputStream jos = new JarOutputStream(Files.newOutputStream(tempPath))) {
                    ZipEntry entry;
                    while ((entry = jis.getNextEntry()) != null) {
                        // Only class entries are kept; other module sections are dropped. 8 is the
                        // length of "classes/", so "classes/a/B.class" becomes "a/B.class".
                        if (entry.isDirectory() || !entry.getName().startsWith("classes/")) {
                            continue;
                        }
                        // Strip off classes/ prefix
                        jos.putNextEntry(new ZipEntry(entry.getName().substring(8)));
                        // Copy over contents
                        IOUtils.copy(jis, jos);
                    }
                }
                // Reached after the jar stream is closed, so the jar is complete.
                return canonicalPath(tempPath);
            }
        } catch (final IOException e) {
            // Any I/O failure, including temp file creation, surfaces as IllegalArgumentException.
            throw new IllegalArgumentException("Failed to extract temporary jar from " + jmod, e);
        }
    }

    // Resolves the real path of the longest existing prefix of the given path
    // and appends the remaining, not existing, names to it.
    private Path canonicalPath(final Path originalPath) {
        // For /x/y/lib.jar where only /x exists, the result is realpath(/x)/y/lib.jar.
        if (!Files.exists(originalPath)) { // Handle partial classpath names.
            final Path parent = originalPath.getParent();
            assert (parent != null) : "At least the root directory should exist!";
            // post order traversal, resolution of original relative prefix.
            return canonicalPath(parent).resolve(originalPath.getFileName());
        }
        // Normal case, where we can get the real path.
        try {
            // Resolves symlinks, so equal entries compare equal as files.
            return originalPath.toRealPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + originalPath, e);
        }
    }
}
