package com.zalviren.cover.commons.stream;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Collectors into fresh, mutable, insertion-ordered sets and maps.
 */
public final class StreamCollectors {

    private StreamCollectors() {
    }

    /**
     * Collects into a new mutable set that keeps encounter order.
     *
     * @return the collector.
     */
    public static <T> Collector<T, ?, Set<T>> toSet() {
        return Collectors.toCollection(LinkedHashSet::new);
    }

    /**
     * Collects into a new mutable map that keeps encounter order; a duplicate key is an error.
     *
     * @param key computes the key of an element.
     * @param value computes the value of an element.
     * @return the collector.
     */
    public static <T, K, V> Collector<T, ?, Map<K, V>> toMap(
            final Function<? super T, ? extends K> key,
            final Function<? super T, ? extends V> value) {
        return toMap(key, value, (a, b) -> {
            throw new IllegalStateException("Duplicate key (values " + a + " and " + b + ")");
        });
    }

    /**
     * Collects into a new mutable map that keeps encounter order.
     *
     * @param key computes the key of an element.
     * @param value computes the value of an element.
     * @param merge combines the values of elements with the same key.
     * @return the collector.
     */
    public static <T, K, V> Collector<T, ?, Map<K, V>> toMap(
            final Function<? super T, ? extends K> key,
            final Function<? super T, ? extends V> value,
            final BinaryOperator<V> merge) {
        return Collectors.toMap(key, value, merge, LinkedHashMap::new);
    }
}
