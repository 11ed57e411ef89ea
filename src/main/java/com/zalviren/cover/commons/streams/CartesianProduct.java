package com.zalviren.cover.commons.streams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * The cartesian product of lists, generated lazily.
 */
public final class CartesianProduct {

    private CartesianProduct() {
    }

    /**
     * Every combination that takes one element from each list, the last list varying fastest.
     * The combinations are generated on demand, so callers may take a prefix of a huge product.
     *
     * @param lists the lists to combine.
     * @return a lazy stream of new lists; one empty combination if there are no lists, and none if
     *     any list is empty.
     */
    public static <T> Stream<List<T>> of(final List<? extends List<? extends T>> lists) {
        final Iterator<List<T>> iterator = new Iterator<List<T>>() {
            private final int[] indices = new int[lists.size()];
            private boolean done = lists.stream().anyMatch(List::isEmpty);

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public List<T> next() {
                if (done) {
                    throw new NoSuchElementException();
                }
                final List<T> combination = new ArrayList<>(indices.length);
                for (int i = 0; i < indices.length; i++) {
                    combination.add(lists.get(i).get(indices[i]));
                }
                // Advance the indices like an odometer, the last position first.
                int i = indices.length - 1;
                while (i >= 0 && indices[i] == lists.get(i).size() - 1) {
                    indices[i] = 0;
                    i--;
                }
                if (i < 0) {
                    done = true;
                } else {
                    indices[i]++;
                }
                return combination;
            }
        };
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
    }
}
