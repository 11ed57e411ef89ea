/*
 * Builds one ReflectionOracle for each container id, wrapped by TimedProxy, and keeps it in a
 * TreeMap. Each request is answered with an already-completed future. close closes every cached
 * handle.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSpecification;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class SimpleMethodIndex implements AnalysisExecutor {
    private final Map<String, ResourceHandle> cache = new TreeMap<>();

    /**
     * Protected, so subclasses can supply another handle; execute wraps whatever this returns in
     * TimedProxy.
     */
    protected ResourceHandle createMethodSet(
            final Classpath classpath,
            final MethodSpecification toImplement) {

        return new ReflectionOracle(classpath, toImplement, com.zalviren.index.serial.PrecomputedIndex.instanceSupplier.get(), true);
    }

    @Override
    public final Future<? extends ClassIndex> execute(
            final String containerPid,
            final Classpath classpath,
            final MethodSpecification toImplement) {

        // Once a containerPid is cached, later calls with that id get the first handle, and their
        // classpath and specification are not used.
        return CompletableFuture.completedFuture(
                this.cache.computeIfAbsent(
                        containerPid,
                        key -> TimedProxy.create(createMethodSet(classpath, toImplement))));
    }

    @Override
    public void close() {
        for (final ResourceHandle methodSet : this.cache.values()) {
            methodSet.close();
        }
    }
}
