/*
 * Walks a class's supertypes breadth-first, starting with the class itself, and emits each
 * distinct name once. Each name is paired with the header found by the lookup function, or with an
 * empty Optional. Names queue in internal form and are converted to Java names before lookup and
 * output; only found headers widen the walk through their parentNames. The stream is sequential
 * and lazy, so the lookup runs only as elements are pulled.
 */
package com.zalviren.advice;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Spliterator for traversing class hierarchy and returning a stream of parent
 * class and an optionally present descriptor to that parent.
 */
public final class HierarchyIterator
        extends Spliterators.AbstractSpliterator<Pair<String, Optional<? extends ClassHeaderNode>>> {
    private final Function<String, Optional<ClassHeaderNode>> parentLookup;
    private final Queue<String> pending;
    private final Set<String> visited;

    private HierarchyIterator(
            String base, Function<String, Optional<ClassHeaderNode>> parentLookup) {
        // Long.MAX_VALUE is the spliterator convention for an unknown size.
        super(Long.MAX_VALUE,
                Spliterator.DISTINCT | Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE);
        pending = new ArrayDeque<>(Collections.singleton(ClassNames.toInternalName(base)));
        this.parentLookup = parentLookup;
        this.visited = new LinkedHashSet<>();
    }

    @Override
    public final boolean tryAdvance(Consumer<? super Pair<String, Optional<? extends ClassHeaderNode>>> action) {
        while (!pending.isEmpty()) {
            String binaryName = pending.poll();
            if (visited.add(binaryName)) {
                String name = ClassNames.toJavaName(binaryName);
                Optional<ClassHeaderNode> lookup = parentLookup.apply(name);
                action.accept(Pair.of(name, lookup));
                // Parents are queued only after action runs, and the parents of a missing header
                // are never explored.
                lookup.ifPresent(node -> node.parentNames().forEach(pending::add));
                return true;
            }
        }
        return false;
    }

    public static Stream<Pair<String, Optional<? extends ClassHeaderNode>>> stream(
            String base,
            Function<String, Optional<ClassHeaderNode>> parentLookup) {
        return StreamSupport.stream(new HierarchyIterator(base, parentLookup), false);
    }
}
