package com.zalviren.engine;

import java.io.Closeable;

public interface ClearableCloseable extends Closeable {
    /**
     * Clears the underlying state of the closeable.
     *
     * @return an integer representing the amount of entries cleared.
     */
    int clear();

    @Override
    default void close() {
        clear();
    }
}
