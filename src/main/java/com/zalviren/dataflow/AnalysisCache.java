/*
 * Memoizes per-method dataflow results in a bounded Guava cache, delegating the actual work to
 * FlowAnalyzer over the class source given at construction. getOrAnalyze loads a missing entry
 * through analyzeAndCache, while getCached and isCached only inspect existing entries. A method
 * rejected by the predicate is stored as an empty Optional, so it counts as cached too.
 */
package com.zalviren.dataflow;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.engine.ClearableCloseable;
import com.zalviren.advice.ClassSource;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.function.Predicate;

import lombok.SneakyThrows;

public class AnalysisCache implements ClearableCloseable {
    static {
        Loggers.getLogger(AnalysisCache.class);
    }

    /**
     * Holds at most about 200 entries and evicts older ones once full; a single concurrency
     * segment makes that limit apply across the whole cache rather than per segment.
     */
    private final Cache<MethodReference, Optional<AnalysisResult>> cache = CacheBuilder.newBuilder()
            .concurrencyLevel(1)
            .maximumSize(200L)
            .build();

    private final ClassSource classSource;

    public AnalysisCache(final ClassSource classSource) {
        this.classSource = classSource;
    }

    @Override
    public void close() {
        ClearableCloseable.super.close();
    }

    @Override
    public int clear() {
        // Reports the entry count taken just before invalidation, so a caller learns how many
        // results were dropped.
        final int size = (int) cache.size();
        cache.invalidateAll();
        return size;
    }

    public final boolean isCached(final MethodReference methodRef) {
        return cache.getIfPresent(methodRef) != null;
    }

    @SneakyThrows
    public final Optional<AnalysisResult> getOrAnalyze(final MethodReference methodRef,
                                                       final ComplexityTracker context,
                                                       final Predicate<MethodReference> predicate) {
        // On a miss, the loader's result, including Optional.empty() from a failed predicate, is
        // stored under the key; @SneakyThrows lets Guava's checked ExecutionException escape
        // without being declared.
        return cache.get(methodRef, () -> analyzeAndCache(methodRef, context, predicate));
    }

    public final Optional<AnalysisResult> getCached(final MethodReference methodRef) {
        // Returns null, not an empty Optional, when the key is absent.
        return cache.getIfPresent(methodRef);
    }

    public final Optional<AnalysisResult> analyzeAndCache(final MethodReference methodRef,
                                                          final ComplexityTracker context,
                                                          final Predicate<MethodReference> predicate) {
        if (!predicate.test(methodRef)) {
            return Optional.empty();
        }
        cache.put(methodRef, FlowAnalyzer.analyze(methodRef, classSource, context));
        final Optional<AnalysisResult> cached = cache.getIfPresent(methodRef);
        if (cached == null) {
            return Optional.empty();
        }
        return cached;
    }
}
