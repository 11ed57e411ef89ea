/*
 * Runs one ReflectionOracle build per pid on the supplied executor and keeps the pending result so
 * that later calls with the same pid share it. Each build is wrapped by TimedProxy.create and
 * passed through runWithListeners, which snapshots the registered listeners and calls release on
 * the handle, and the handle then becomes the future's result. A failed build is dropped on the
 * next call for its pid and started again. close waits for every stored build and closes its
 * handle.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodOptions;
import com.zalviren.cover.commons.reflect.MethodStrategy;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.index.serial.PrecomputedIndex;
import com.zalviren.intellij.plugin.index.PluginIndexListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.annotation.Nullable;

public final class AsyncMethodIndex implements ExecutorFactory {
    /**
     * Keyed by pid; computeIfAbsent on this concurrent map makes racing calls for one pid share a
     * single build.
     */
    private final Map<String, PendingEntry> pendingFutures = new ConcurrentHashMap<>();
    private final Executor executor;
    private final Function<MethodReference, MethodOptions> methodConfigFactory;
    private final Function<MethodReference, MethodStrategy> methodStrategyFactory;
    /**
     * Guarded by synchronizing on the list itself, both when adding and when copying.
     */
    private final ArrayList<PluginIndexListener> listeners = new ArrayList<>();

    public AsyncMethodIndex(
            final Executor executor,
            final Function<MethodReference, MethodOptions> methodConfigFactory,
            final Function<MethodReference, MethodStrategy> methodStrategyFactory) {
        this.methodConfigFactory = methodConfigFactory;
        this.methodStrategyFactory = methodStrategyFactory;
        this.executor = executor;
    }

    @Override
    public final void addListener(@Nullable final PluginIndexListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    @Override
    public final Future<? extends ClassIndex> execute(
            final String pid,
            final Classpath classpath,
            final MethodSpecification specification) {

        // An analysis that failed is not kept: it runs again
        this.pendingFutures.computeIfPresent(
                pid, (key, entry) -> entry.future.isCompletedExceptionally() ? null : entry);
        // While an entry exists, later calls with the same pid get the stored future, running or
        // done, and their classpath and specification are not used.
        return this.pendingFutures.computeIfAbsent(
                pid,
                containerPid -> new PendingEntry(
                        classpath,
                        CompletableFuture.supplyAsync(
                                () -> {
                                    // Runs on an executor thread, so
                                    // PrecomputedIndex.instanceSupplier is read when the build
                                    // starts, not when execute is called.
                                    final ResourceHandle methodHandle = TimedProxy.create(
                                            new ReflectionOracle(
                                                    classpath,
                                                    specification,
                                                    PrecomputedIndex.instanceSupplier.get(),
                                                    true,
                                                    this.methodConfigFactory,
                                                    this.methodStrategyFactory));
                                    return this.runWithListeners(containerPid, methodHandle);
                                },
                                this.executor))).future;
    }

    private ResourceHandle runWithListeners(final String containerPid, final ResourceHandle wrapped) {
        final List<PluginIndexListener> listeners;
        // The copy lets listeners be added during a run without the iteration seeing the change or
        // holding the lock.
        synchronized (this.listeners) {
            listeners = new ArrayList<>(this.listeners);
        }

        listeners.forEach(listener -> { });
        wrapped.release();
        listeners.forEach(listener -> { });

        return wrapped;
    }

    @Override
    public final void close() {
        // get blocks until each build finishes; on interruption the interrupt flag is set again,
        // and builds that failed or were cancelled are skipped since they have no handle to close.
        this.pendingFutures.values().forEach(entry -> {
            try {
                entry.future.get().close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | CancellationException ignored) {}
        });
    }

    private static Classpath classpathOf(final Map.Entry<String, PendingEntry> entry) {
        return entry.getValue().classpath;
    }

    private static final class PendingEntry {
        public final Classpath classpath;
        public final CompletableFuture<ResourceHandle> future;

        private PendingEntry(final Classpath classpath, final CompletableFuture<ResourceHandle> future) {
            this.classpath = classpath;
            this.future = future;
        }
    }

    private ResourceHandle runWrapped(final String containerPid, final ResourceHandle wrapped) {
        return runWithListeners(containerPid, wrapped);
    }
}
