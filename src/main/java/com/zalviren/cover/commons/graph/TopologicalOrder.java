package com.zalviren.cover.commons.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders the nodes of a dependency map so that each node comes after the nodes it depends on.
 *
 * <p>Cycles are tolerated: they are broken in the map's iteration order.
 *
 * @param <T> the node type.
 */
public final class TopologicalOrder<T> {

    private final Map<T, ? extends Collection<? extends T>> dependencies;

    /**
     * Creates the order; the map is read only by {@link #sort()}.
     *
     * @param dependencies for each node (key), the nodes it depends on.
     */
    public TopologicalOrder(final Map<T, ? extends Collection<? extends T>> dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Sorts the keys of the map, dependencies first; nodes that are not keys are left out.
     *
     * @return a new list of the keys.
     */
    public List<T> sort() {
        final List<T> order = new ArrayList<>();
        final Set<T> visited = new HashSet<>();
        // Depth-first post-order, with an explicit stack so that long chains cannot overflow.
        final Deque<T> path = new ArrayDeque<>();
        final Deque<Iterator<? extends T>> remaining = new ArrayDeque<>();
        for (final T start : dependencies.keySet()) {
            if (visited.add(start)) {
                path.push(start);
                remaining.push(dependencies.get(start).iterator());
            }
            while (!path.isEmpty()) {
                final Iterator<? extends T> children = remaining.peek();
                if (children.hasNext()) {
                    final T child = children.next();
                    if (dependencies.containsKey(child) && visited.add(child)) {
                        path.push(child);
                        remaining.push(dependencies.get(child).iterator());
                    }
                } else {
                    order.add(path.pop());
                    remaining.pop();
                }
            }
        }
        return order;
    }
}
