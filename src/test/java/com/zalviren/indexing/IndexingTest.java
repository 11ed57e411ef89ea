package com.zalviren.indexing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.testing.Classes;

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
        assertFalse(ClassIndexFilter.isClassToBeIndexed("META-INF/versions/11/com/a/B.class"));
    }

    @Test
    void instanceMethodsExcludeConstructorsAndStatics() {
        assertTrue(ClassIndexFilter.isInstanceMethod(Classes.method(IndexingTest.class, "verbsWithPrefixes")));
        assertFalse(ClassIndexFilter.isInstanceMethod(Classes.method(IndexingTest.class, "<init>")));
        assertFalse(ClassIndexFilter.isInstanceMethod(Classes.method(IndexingTest.class, "helper")));
    }

    @Test
    void verbsWithPrefixes() {
        assertTrue(EnglishVerbs.isVerb("set"));
        assertTrue(EnglishVerbs.isVerb("rebuild"));
        assertTrue(EnglishVerbs.isVerb("prebuild"));
        assertFalse(EnglishVerbs.isVerb("money"));
    }

    @Test
    void preTaskRunsBeforeEachCommand() throws Exception {
        final List<String> log = new CopyOnWriteArrayList<>();
        try (PreRunExecutorService executor = new PreRunExecutorService(1, () -> log.add("pre"))) {
            executor.submit(() -> log.add("run")).get();
        }
        assertEquals(List.of("pre", "run"), log);
    }

    private static void helper() {
    }
}
