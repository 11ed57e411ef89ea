/*
 * Caches one value per key, running the mapping function only when no mapping exists, and can be
 * emptied while reporting how many entries were dropped.
 */
package com.zalviren.engine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class MemoizingMap<K, V> implements ClearableCloseable {
    private final Map<K, V> map;

    /**
     * Creates an empty memoizing map that uses LinkedHashMap under the hood.
     */
    public MemoizingMap() {
        this(new LinkedHashMap<>());
    }

    private MemoizingMap(final LinkedHashMap<K, V> map) {
        this.map = map;
    }

    /**
     * Uses computeIfAbsent, so a null result is not stored and is computed again on the next call.
     */
    public final V getOrCompute(final K key, final Function<? super K, ? extends V> mappingFunction) {
        return this.map.computeIfAbsent(key, mappingFunction);
    }

    /**
     * Returns the size read before clearing, which is 0 for an empty map.
     */
    @Override
    public final int clear() {
        final int count = this.map.size();
        this.map.clear();
        return count;
    }
}
