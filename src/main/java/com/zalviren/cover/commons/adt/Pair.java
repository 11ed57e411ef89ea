package com.zalviren.cover.commons.adt;

/**
 * An immutable pair of two values, either of which may be null.
 *
 * @param <A> type of the first value.
 * @param <B> type of the second value.
 */
public final class Pair<A, B> {

    public final A first;
    public final B second;

    private Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Creates a pair.
     *
     * @param first the first value.
     * @param second the second value.
     * @return the pair of both values.
     */
    public static <A, B> Pair<A, B> of(final A first, final B second) {
        return new Pair<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
