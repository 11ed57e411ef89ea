package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Utilities for lists.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * Concatenates a list and an array into a new list; neither input is changed.
     *
     * @param head the leading elements.
     * @param tail the trailing elements.
     * @return a new list holding the elements of head followed by those of tail.
     */
    public static <T> List<T> concat(final List<? extends T> head, final T[] tail) {
        final List<T> result = new ArrayList<>(head.size() + tail.length);
        result.addAll(head);
        result.addAll(Arrays.asList(tail));
        return result;
    }

    /**
     * All order-preserving sub-sequences of a list (2^n of them, from the empty list to the full
     * list), generated lazily.
     *
     * @param list the source list.
     * @return a lazy stream of new lists.
     */
    public static <T> Stream<List<T>> subLists(final List<? extends T> list) {
        final Iterator<List<T>> iterator = new Iterator<List<T>>() {
            private final boolean[] chosen = new boolean[list.size()];
            private boolean done = false;

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public List<T> next() {
                if (done) {
                    throw new NoSuchElementException();
                }
                final List<T> subList = new ArrayList<>();
                for (int i = 0; i < chosen.length; i++) {
                    if (chosen[i]) {
                        subList.add(list.get(i));
                    }
                }
                // Advance the mask like an odometer; it is finished once every position wraps.
                int i = 0;
                while (i < chosen.length && chosen[i]) {
                    chosen[i] = false;
                    i++;
                }
                if (i == chosen.length) {
                    done = true;
                } else {
                    chosen[i] = true;
                }
                return subList;
            }
        };
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
    }
}
