package com.zalviren.cover.commons.function;

/**
 * A supplier that may throw a checked exception.
 *
 * @param <T> the result type.
 * @param <E> the exception type.
 */
@FunctionalInterface
public interface ThrowingSupplier<T, E extends Exception> {

    /**
     * Produces a value.
     *
     * @return the value.
     * @throws E if the value cannot be produced.
     */
    T apply() throws E;
}
