package com.zalviren.cover.commons.classloading;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * An immutable, ordered list of classpath entries, each of which either holds code under test or is
 * only a dependency of it. The caller builds one from {@link #buildClasspath()} and hands it in.
 */
public final class Classpath implements Iterable<Path> {

    private final List<Path> entries;
    private final Set<Path> codeUnderTest;

    private Classpath(final List<Path> entries, final Set<Path> codeUnderTest) {
        this.entries = Collections.unmodifiableList(entries);
        this.codeUnderTest = Collections.unmodifiableSet(codeUnderTest);
    }

    /**
     * @return an empty classpath to add entries to.
     */
    public static Classpath buildClasspath() {
        return new Classpath(new ArrayList<>(), new HashSet<>());
    }

    /**
     * @return the classpath of the Java class library; empty, as the runtime (Java 9 and later) holds
     *     its class library in modules rather than on a classpath.
     */
    public static Classpath javaClassLibraryClasspath() {
        return buildClasspath();
    }

    /**
     * @param added entries that hold code under test.
     * @return this classpath followed by {@code added}.
     */
    public Classpath withEntries(final Path... added) {
        final Set<Path> newCodeUnderTest = new HashSet<>(codeUnderTest);
        newCodeUnderTest.addAll(Arrays.asList(added));
        return new Classpath(append(added), newCodeUnderTest);
    }

    /**
     * @param added entries that are only dependencies of the code under test.
     * @return this classpath followed by {@code added}.
     */
    public Classpath withFullEntries(final Path... added) {
        return new Classpath(append(added), new HashSet<>(codeUnderTest));
    }

    private List<Path> append(final Path... added) {
        final List<Path> newEntries = new ArrayList<>(entries);
        newEntries.addAll(Arrays.asList(added));
        return newEntries;
    }

    /**
     * @param entry a classpath entry.
     * @return whether {@code entry} was added as code under test.
     */
    public boolean isCodeUnderTest(final Path entry) {
        return codeUnderTest.contains(entry);
    }

    /**
     * @param entry a path.
     * @return whether {@code entry} is on this classpath.
     */
    public boolean isEntry(final Path entry) {
        return entries.contains(entry);
    }

    /**
     * @return the entries, in order.
     */
    public Stream<Path> stream() {
        return entries.stream();
    }

    @Override
    public Iterator<Path> iterator() {
        return entries.iterator();
    }
}
