package com.zalviren.cover.commons.adt;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utilities for maps used as ordered sets of keys.
 */
public final class VoidMaps {

    private VoidMaps() {
    }

    /**
     * Maps every key, in order, to null.
     *
     * @param keys the keys.
     * @return a new map holding all keys, each with a null value.
     */
    public static <K> Map<K, Void> fromKeys(final Collection<? extends K> keys) {
        final Map<K, Void> map = new LinkedHashMap<>();
        for (final K key : keys) {
            map.put(key, null);
        }
        return map;
    }
}
