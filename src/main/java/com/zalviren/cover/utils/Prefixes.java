package com.zalviren.cover.utils;

import java.util.List;

/**
 * Tests names against lists of prefixes.
 */
public final class Prefixes {

    private Prefixes() {
    }

    /**
     * @param prefixes the prefixes to look for.
     * @param name     the name to test.
     * @return whether {@code name} starts with any of {@code prefixes}.
     */
    public static boolean matchesAny(final List<String> prefixes, final String name) {
        return prefixes.stream().anyMatch(name::startsWith);
    }
}
