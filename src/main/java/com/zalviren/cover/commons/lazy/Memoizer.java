package com.zalviren.cover.commons.lazy;

import java.util.function.Supplier;

/**
 * Turns a supplier into one that computes its value once, on first use.
 */
public final class Memoizer {

    private Memoizer() {
    }

    /**
     * Wraps a supplier so that its value is computed at most once and then cached.
     *
     * @param supplier the supplier to wrap.
     * @return the memoizing supplier.
     */
    public static <T> Memoized<T> memoize(final Supplier<? extends T> supplier) {
        return new Memoized<>(supplier);
    }

    /**
     * A thread-safe supplier that caches the first value (null included) of its delegate.
     * If the delegate throws, nothing is cached and the next call tries again.
     *
     * @param <T> the value type.
     */
    public static final class Memoized<T> implements Supplier<T> {

        private final Supplier<? extends T> delegate;
        private volatile boolean computed = false;
        private T value;

        private Memoized(final Supplier<? extends T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public T get() {
            if (!computed) {
                synchronized (this) {
                    if (!computed) {
                        value = delegate.get();
                        computed = true;
                    }
                }
            }
            return value;
        }
    }
}
