package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.function.ThrowingSupplier;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.InotifyWatchLimitMessage;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

/**
 * Closeable runner of analyses. Instances come from create(), which delegates to a replaceable
 * factory.
 */
public interface AnalysisExecutor extends Closeable {

    /** Holds the replaceable factory used by {@link AnalysisExecutor#create()}. */
    final class FactoryHolder {

        /**
         * Read on every create() call, so a replacement set through setFactory affects only
         * executors created afterwards.
         */
        private static ThrowingSupplier<AnalysisExecutor, IOException> factory =
                SimpleMethodIndex::new;

        public final static ThrowingSupplier<AnalysisExecutor, IOException> getFactory() {
            return factory;
        }

        /**
         * No null check. A null factory makes the next create() fail with a NullPointerException.
         */
        public final static void setFactory(
                final ThrowingSupplier<AnalysisExecutor, IOException> newFactory) {
            factory = newFactory;
        }
    }

    /**
     * Creates an executor from the current factory; running out of inotify watches is reported
     * as a dedicated error.
     *
     * @return a new analysis executor
     */
    @SneakyThrows
    static AnalysisExecutor create() {
        try {
            return FactoryHolder.getFactory().apply();
        } catch (IOException ex) {
            // Only IOExceptions whose message mentions inotify are converted, and a null message
            // is checked first. All other IOExceptions are rethrown unchanged, which @SneakyThrows
            // allows without a throws clause.
            if (ex.getMessage() != null && ex.getMessage().contains("inotify")) {
                throw new BaseException(new InotifyWatchLimitMessage(ex));
            }
            throw ex;
        }
    }

    /**
     * Starts an analysis; the returned future yields the resulting class index.
     *
     * @param basePath the base path of the analysis
     * @param analysisClasspath the classpath to analyse
     * @param methodSpecification the methods to be tested
     * @return the pending class index
     */
    Future<? extends ClassIndex> execute(
            String basePath,
            Classpath analysisClasspath,
            MethodSpecification methodSpecification);

    /**
     * Narrows Closeable.close so callers need not handle IOException.
     */
    @Override
    void close();
}
