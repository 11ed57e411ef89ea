/*
 * Checks the indexing helpers: which class-file paths are indexed, which methods count as instance
 * methods, the verb list with and without its resource file, and that PreRunExecutorService runs
 * its pre task before a submitted command.
 */
package com.zalviren.indexing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.testing.Classes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class IndexingTest {
    @Test
    void onlyPlainClassFilesAreIndexed() {
        assertTrue(ClassIndexFilter.isClassToBeIndexed("com/a/B.class"));
        assertFalse(ClassIndexFilter.isClassToBeIndexed("com/a/B.txt"));
        assertFalse(ClassIndexFilter.isClassToBeIndexed("com/a/package-info.class"));
        assertFalse(ClassIndexFilter.isClassToBeIndexed("module-info.class"));
        // A versioned class inside a multi-release jar is rejected even though it ends in .class.
        assertFalse(ClassIndexFilter.isClassToBeIndexed("META-INF/versions/11/com/a/B.class"));
    }

    @Test
    void instanceMethodsExcludeConstructorsAndStatics() {
        assertTrue(ClassIndexFilter.isInstanceMethod(Classes.method(IndexingTest.class, "verbsWithPrefixes")));
        assertFalse(ClassIndexFilter.isInstanceMethod(Classes.method(IndexingTest.class, "<init>")));
        // helper exists only as a static method for this check.
        assertFalse(ClassIndexFilter.isInstanceMethod(Classes.method(IndexingTest.class, "helper")));
    }

    @Test
    void verbsWithPrefixes() {
        assertTrue(EnglishVerbs.isVerb("set"));
        // rebuild and prebuild are expected to be recognised as verbs through their prefixes.
        assertTrue(EnglishVerbs.isVerb("rebuild"));
        assertTrue(EnglishVerbs.isVerb("prebuild"));
        assertFalse(EnglishVerbs.isVerb("money"));
    }

    @Test
    void withoutTheVerbsFileNoWordIsAVerb() throws Exception {
        final String name = EnglishVerbs.class.getName();
        // defines its own EnglishVerbs, which finds no verbs file
        final ClassLoader withoutVerbs = new ClassLoader(IndexingTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(final String className, final boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                try (InputStream in = EnglishVerbs.class.getResourceAsStream("EnglishVerbs.class")) {
                    final byte[] code = in.readAllBytes();
                    return defineClass(className, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(className, e);
                }
            }

            @Override
            public URL getResource(final String resource) {
                return resource.endsWith("english_verbs.txt") ? null : super.getResource(resource);
            }
        };
        // Passing true for initialize runs EnglishVerbs' static initializer here, where the verbs
        // file can't be found.
        final Class<?> verbs = Class.forName(name, true, withoutVerbs);
        // Called by reflection because this copy is a different class from the EnglishVerbs
        // imported above.
        assertEquals(false, verbs.getMethod("isVerb", String.class).invoke(null, "set"));
    }

    @Test
    void preTaskRunsBeforeEachCommand() throws Exception {
        // A copy-on-write list, because the worker thread writes to it and the test thread reads
        // it.
        final List<String> log = new CopyOnWriteArrayList<>();
        try (PreRunExecutorService executor = new PreRunExecutorService(1, () -> log.add("pre"))) {
            executor.submit(() -> log.add("run")).get();
        }
        // The executor is closed before the check, and pre must come before run.
        assertEquals(List.of("pre", "run"), log);
    }

    private static void helper() {
    }
}
