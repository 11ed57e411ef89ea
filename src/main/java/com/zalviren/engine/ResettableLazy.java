/*
 * Wraps the supplier with Memoizer.memoize and shares that wrapper between threads through an
 * atomic reference, so get returns the value from the current wrapper. clear takes the wrapper out
 * so the next get builds a new one, and it closes the cached value if it is Closeable. While get
 * runs, a timer calls KeepAlive.ping at a fixed period.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.lazy.Memoizer;
import com.zalviren.cover.commons.system.KeepAlive;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.cover.utils.Constants;

import java.io.Closeable;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;

class ResettableLazy<T> implements ClearableCloseable, Supplier<T> {
    private static final Logger LOGGER = Loggers.getLogger(ResettableLazy.class);

    private final Supplier<T> supplier;
    private final AtomicReference<Memoizer.Memoized<T>> cache = new AtomicReference<>(null);

    public ResettableLazy(final Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public T get() {
        // A new timer is made on each call and cancelled in the finally block, so pings run only
        // while this get is running, including a slow first computation.
        final Timer keepAliveTimer = new Timer();
        keepAliveTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        KeepAlive.ping();
                    }
                },
                Constants.KEEP_ALIVE_PERIOD.toMillis(),
                Constants.KEEP_ALIVE_PERIOD.toMillis());

        try {
            // compareAndSet can lose to another thread; the loser reads the winner's wrapper on
            // the next pass of the loop.
            while (true) {
                final Memoizer.Memoized<T> existing = this.cache.get();
                if (existing != null) {
                    return existing.get();
                }

                final Memoizer.Memoized<T> lazy = Memoizer.memoize(this.supplier);
                if (this.cache.compareAndSet(null, lazy)) {
                    try {
                        return lazy.get();
                    } catch (Exception ex) {
                        // The wrapper is removed only if it is still current, so a later get runs
                        // the supplier again; a wrapper already taken by clear is left as it is.
                        this.cache.compareAndSet(lazy, null);
                        throw ex;
                    }
                }
            }
        } finally {
            keepAliveTimer.cancel();
        }
    }

    @Override
    public int clear() {
        // Swapping in null atomically gives this call sole ownership of the removed entry.
        final Memoizer.Memoized<T> cacheEntry = this.cache.getAndUpdate(c -> null);
        if (cacheEntry == null) {
            return 0;
        }
        final T value = cacheEntry.get();
        // Errors from close are ignored; the method returns 1 when an entry was removed.
        if (value instanceof Closeable) {
            try {
                ((Closeable) value).close();
            } catch (IOException ignored) {
            }
        }
        return 1;
    }
}
