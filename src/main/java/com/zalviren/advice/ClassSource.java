package com.zalviren.advice;

import com.zalviren.engine.ClearableCloseable;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Reads classes by name through a class loader, with their method bodies, and caches them.
 * Names may be given in internal ({@code a/b/C}) or Java ({@code a.b.C}) form.
 */
public final class ClassSource implements ClearableCloseable {
    private final Supplier<? extends ClassLoader> loaderFactory;
    private final Map<String, Optional<ClassNodeSourceEntry>> cache = new ConcurrentHashMap<>();

    public ClassSource(final Supplier<? extends ClassLoader> loaderFactory) {
        this.loaderFactory = loaderFactory;
    }

    /** @return the class loader classes are read through. */
    public ClassLoader getClassLoader() {
        return loaderFactory.get();
    }

    /** @return the reader of the named class, empty if it cannot be read. */
    public Optional<ClassReader> findClassReader(final String className) {
        return find(className).map(ClassNodeSourceEntry::getClassReader);
    }

    /** @return the named class with its method bodies, empty if it cannot be read. */
    public Optional<ClassHeaderNode> findClassNode(final String className) {
        return find(className).map(ClassNodeSourceEntry::getClassNode);
    }

    private Optional<ClassNodeSourceEntry> find(final String className) {
        return cache.computeIfAbsent(className.replace('.', '/'), this::read);
    }

    private Optional<ClassNodeSourceEntry> read(final String internalName) {
        final String path = internalName + ".class";
        try (InputStream in = getClassLoader().getResourceAsStream(path)) {
            return in == null ? Optional.empty() : load(path, in);
        } catch (IOException ex) {
            return Optional.empty();
        }
    }

    /**
     * Parses one class file. The stream is read to its end but not closed.
     *
     * @param path the path of the class file, e.g. a jar entry name
     * @param in the class file contents
     * @return the parsed class, empty if the contents are not a readable class file
     */
    public static Optional<ClassNodeSourceEntry> load(final String path, final InputStream in) {
        try {
            final ClassReader reader = new ClassReader(in);
            final ClassHeaderNode node = new ClassHeaderNode();
            reader.accept(node, 0);
            return Optional.of(new ClassNodeSourceEntry(reader, node));
        } catch (IOException | RuntimeException ex) {
            return Optional.empty();
        }
    }

    @Override
    public int clear() {
        final int size = cache.size();
        cache.clear();
        return size;
    }

    /**
     * A class read from a class file: its reader and its parsed node.
     */
    public static final class ClassNodeSourceEntry {
        private final ClassReader classReader;
        private final ClassHeaderNode classNode;

        private ClassNodeSourceEntry(final ClassReader classReader, final ClassHeaderNode classNode) {
            this.classReader = classReader;
            this.classNode = classNode;
        }

        public Type getType() {
            return Type.getObjectType(classReader.getClassName());
        }

        public ClassReader getClassReader() {
            return classReader;
        }

        public ClassHeaderNode getClassNode() {
            return classNode;
        }
    }
}
