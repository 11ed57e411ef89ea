package com.zalviren.cover.commons.adt;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Utilities for {@link Optional}.
 */
public final class OptionalUtils {

    private OptionalUtils() {
    }

    /**
     * A stream of the optional's value.
     *
     * @param optional the optional.
     * @return a stream of the value, or an empty stream if there is none.
     */
    public static <T> Stream<T> stream(final Optional<T> optional) {
        return optional.stream();
    }
}
