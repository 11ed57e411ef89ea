package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for building lists of {@link Pair}s.
 */
public final class Pairs {

    private Pairs() {
    }

    /**
     * Pairs up the elements of two lists by index; the result is as long as the shorter list.
     *
     * @param firsts the first values.
     * @param seconds the second values.
     * @return a new list of pairs; null elements are kept.
     */
    public static <A, B> List<Pair<A, B>> zip(final List<? extends A> firsts, final List<? extends B> seconds) {
        final int size = Math.min(firsts.size(), seconds.size());
        final List<Pair<A, B>> pairs = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            pairs.add(Pair.of(firsts.get(i), seconds.get(i)));
        }
        return pairs;
    }
}
