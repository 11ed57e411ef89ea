package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from a key to a list of values, kept in insertion order.
 *
 * @param <K> the key type.
 * @param <V> the value type.
 */
public final class MultiMap<K, V> {

    private final Map<K, List<V>> entries = new LinkedHashMap<>();

    /**
     * Adds a value for the key; duplicate values are kept.
     *
     * @param key the key.
     * @param value the value to add.
     */
    public void put(final K key, final V value) {
        entries.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * All values for the key, in insertion order.
     *
     * @param key the key.
     * @return the values; empty, never null, if the key has none.
     */
    public List<V> getAll(final K key) {
        return entries.getOrDefault(key, Collections.emptyList());
    }
}
