package com.zalviren.cover.commons.graph;

import com.zalviren.cover.commons.adt.Pair;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Walks a graph breadth-first from a root, one edge at a time.
 *
 * <p>Each distinct node is expanded at most once, so cycles end the walk rather than repeat it;
 * every edge of an expanded node is reported, including edges back to nodes already seen.
 *
 * @param <T> the node type.
 */
public final class BreadthFirstTraversal<T> {

    private final Function<? super T, ? extends Collection<? extends T>> successors;
    private final Set<T> seen = new HashSet<>();
    private final Deque<T> pending = new ArrayDeque<>();
    private final Deque<Pair<T, T>> edges = new ArrayDeque<>();

    /**
     * Creates the traversal.
     *
     * @param root the start node.
     * @param successors the children of a node; called lazily, once per expanded node.
     */
    public BreadthFirstTraversal(final T root, final Function<? super T, ? extends Collection<? extends T>> successors) {
        this.successors = successors;
        seen.add(root);
        pending.add(root);
    }

    /**
     * The next edge in breadth-first order.
     *
     * @return the (parent, child) edge, or empty when the walk is done.
     */
    public Optional<Pair<T, T>> next() {
        while (edges.isEmpty() && !pending.isEmpty()) {
            final T node = pending.poll();
            for (final T child : successors.apply(node)) {
                edges.add(Pair.of(node, child));
                if (seen.add(child)) {
                    pending.add(child);
                }
            }
        }
        return Optional.ofNullable(edges.poll());
    }
}
