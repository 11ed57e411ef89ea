/*
 * Builds one map from a string key to merged index entries from two sources: the records of a
 * precomputed index, and the class files found in each classpath directory, jar file and jmod
 * file. Subclasses decide which entry names are read, turn each parsed class or precomputed record
 * into zero or more entries, and define each entry's key and merge rule. Entries from either
 * source that share a key are merged into one. Readers go through getEntry, and clear empties the
 * held map through its holder.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.ClassSource;
import com.zalviren.index.serial.PrecomputedIndex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public abstract class AbstractMethodIndex<CacheEntryType extends AbstractMethodIndex.CacheEntry>
        implements ClearableCloseable {

    private static final Logger LOGGER = Loggers.getLogger(AbstractMethodIndex.class);

    /**
     * Holds the key-to-entry map produced by buildEntries; getEntry reads through it and clear
     * resets it through the holder.
     */
    private final ResettableLazy<Map<String, CacheEntryType>> cache;
    private final Classpath classpath;
    private final PrecomputedIndex classRecordIndex;

    public AbstractMethodIndex(final Classpath classpath, PrecomputedIndex classRecordIndex) {
        this.classpath = classpath;
        this.classRecordIndex = classRecordIndex;
        this.cache = new ResettableLazy<>(this::buildEntries);
    }

    protected final CacheEntryType getEntry(final String key) {
        return this.cache.get().get(key);
    }

    /**
     * Receives names relative to the archive or directory root in '/' form, such as com/a/B.class,
     * suffix included; returning false skips the file before it is parsed.
     */
    protected abstract boolean shouldIndex(final String className);

    private Map<String, CacheEntryType> buildEntries() {
        // Both sources feed one parallel stream collected by key; when two entries share a key the
        // merge function keeps a.merge(b), so two entries keyed java.lang.String->int end up as
        // one entry holding the methods of both.
        return StopWatchTimer.getOrCreate("FactoryMethodsCache.loadFactoryMethods()").timeSupplier(
                () -> Stream
                .concat(
                        classRecordIndex
                                .getEntries()
                                .entrySet()
                                .stream()
                                .flatMap(entry -> indexEntry(entry.getKey(), entry.getValue())),
                        classpath
                                .stream()
                                .flatMap(this::loadPath))
                .parallel().collect(StreamCollectors.toMap(CacheEntryType::getKey,
                        Function.identity(),
                        (CacheEntryType a, CacheEntryType b) -> (CacheEntryType)a.merge(b))));
    }

    /**
     * Missing paths and files that are not directories, jars or jmods yield no entries; an
     * IOException is logged and also yields no entries, so one unreadable classpath entry does not
     * stop the rest from being indexed.
     */
    private Stream<CacheEntryType> loadPath(final Path path) {
        try {
            if (!Files.exists(path)) {
                return Stream.empty();
            }
            if (Files.isDirectory(path)) {
                return walkDirectory(path);
            }
            if (path.getFileName().toString().endsWith(".jar")) {
                return loadJar(path);
            }
            if (path.getFileName().toString().endsWith(".jmod")) {
                return loadJmod(path);
            }
        } catch (IOException ex) {
            LOGGER.warn("Cannot index the classpath entry {}", path, ex);
        }

        return Stream.empty();
    }

    private Stream<CacheEntryType> walkDirectory(final Path path) throws IOException {
        // Results are gathered into a list before returning because the walk stream and each
        // opened file close when their try blocks end.
        try (Stream<Path> files = Files.walk(path)) {
            final List<CacheEntryType> entries = new ArrayList<>();

            for (Path file : files
                    .filter(p -> Files.isRegularFile(p))
                    .collect(Collectors.toList())) {

                // For root /out and file /out/com/a/B.class this gives com/a/B.class, with the
                // platform separator replaced by '/'.
                final String className = path.relativize(file).toString()
                        .replace(path.getFileSystem().getSeparator(), "/");
                if (!shouldIndex(className)) {
                    // Skip it.
                    continue;
                }

                try (InputStream classBytes = Files.newInputStream(file)) {
                    loadClassFile(className, classBytes).forEach(entries::add);
                }
            }

            return entries.stream();
        }
    }

    private Stream<CacheEntryType> loadJar(final Path path) throws IOException {
        try (InputStream jarStream = Files.newInputStream(path)) {
            return loadJarStream(jarStream);
        }
    }

    private Stream<CacheEntryType> loadJmod(final Path path) throws IOException {
        try (InputStream jmodStream = Files.newInputStream(path)) {
            // The first four bytes must be 'J', 'M', 1, 0; reading them here leaves the rest of
            // the stream positioned for the jar reader.
            if (((char) jmodStream.read()) != 'J'
                    || ((char) jmodStream.read()) != 'M'
                    || jmodStream.read() != 1 || jmodStream.read() != 0) {

                throw new IOException("Unexpected version of JMOD file: " + path);
            }

            return loadJarStream(jmodStream);
        }
    }

    private Stream<CacheEntryType> loadJarStream(final InputStream jarInputStream) throws IOException {
        try (JarInputStream jarStream = new JarInputStream(jarInputStream)) {
            JarEntry entry;
            final List<CacheEntryType> entries = new ArrayList<>();

            while ((entry = jarStream.getNextJarEntry()) != null) {
                if (!shouldIndex(entry.getName())) {
                    // Skip this class.
                    continue;
                }

                loadClassFile(entry.getName(), jarStream).forEach(entries::add);
            }

            // The list is complete before the archive stream closes at the end of the try block,
            // so the returned stream never reads from it.
            return entries.stream();
        }
    }

    private Stream<CacheEntryType> loadClassFile(final String classInternalName, final InputStream classStream) {
        // ClassSource.load yields an Optional; when it is empty the file contributes no entries.
        return ClassSource.load(classInternalName, classStream)
                .map(this::indexClass)
                .orElseGet(Stream::empty);
    }

    protected abstract Stream<CacheEntryType> indexClass(final ClassSource.ClassNodeSourceEntry classNodeSource);

    protected abstract Stream<CacheEntryType> indexEntry(final String classInternalName, final ClassInfo2 classInfo);

    @Override
    public int clear() {
        return this.cache.clear();
    }

    public interface CacheEntry {
        String getKey();

        AbstractMethodIndex.CacheEntry merge(AbstractMethodIndex.CacheEntry other);
    }
}
