/*
 * Extends AnalysisExecutor with listener registration and a static factory that builds an
 * AsyncMethodIndex from an executor service and two per-method lookup functions, one giving
 * MethodOptions and one giving MethodStrategy for a MethodReference. Callers obtain an instance
 * through create and may then attach a PluginIndexListener.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.reflect.MethodOptions;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodStrategy;
import com.zalviren.intellij.plugin.index.PluginIndexListener;

import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import javax.annotation.Nullable;

public interface ExecutorFactory extends AnalysisExecutor {

    /**
     * Creates an executor that runs its work on the given executor service.
     *
     * @return a new executor
     */
    static ExecutorFactory create(
            ExecutorService executorService,
            Function<MethodReference, MethodOptions> methodConfigFactory,
            Function<MethodReference, MethodStrategy> methodStrategyFactory) {
        // Both functions are handed over as given, so the caller alone decides how each method
        // reference maps to its options and strategy.
        return new AsyncMethodIndex(
                executorService, methodConfigFactory, methodStrategyFactory);
    }

    private static MethodStrategy defaultStrategy() {
        return MethodStrategy.DEFAULT;
    }

    private static MethodOptions defaultOptions() {
        return MethodOptions.DEFAULT;
    }

    /**
     * The parameter is marked nullable, so implementations have to accept null.
     */
    void addListener(@Nullable PluginIndexListener listener);
}
