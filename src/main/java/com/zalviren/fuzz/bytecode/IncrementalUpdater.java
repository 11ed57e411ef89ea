/*
 * Resolves a class and the classes its methods call, handling each class once none of its callees
 * is left outside the set of handled class names. It then reports every method of a handled class
 * to the registered listeners, in the order a topological sort of the class's call graph gives.
 * The `dirty` set is shared across refresh calls: it starts with every class name in the index,
 * grows with each handled class, and is reset by clear. Classes the primary loader cannot resolve
 * come from the fallback loader, and their fallback-loaded ancestors are handed to the BiConsumer
 * before them.
 */
package com.zalviren.fuzz.bytecode;

import com.zalviren.cover.commons.graph.TopologicalOrder;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.Interrupts;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.engine.ClearableCloseable;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.MethodInfo2;
import com.zalviren.index.serial.PrecomputedIndex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.time.StopWatch;

/**
 * An incremental updater for methods in Java classes.
 * <p>
 * {@link #refresh(String)} processes a class after the classes it calls that have not been processed yet,
 * following their topological order, and notifies the listeners that have been registered
 * via {@link #addListener(Listener)} of the methods of each processed class, following the topological
 * order of the method calls.
 * <p>
 * Classes unknown to the loader are loaded, together with their parents, by the fallback loader and
 * passed to the given {@link BiConsumer}.
 */
public class IncrementalUpdater implements ClearableCloseable {

    /**
     * Only the index's entry keys are used, to seed the handled set.
     */
    private final PrecomputedIndex graph;
    private final Function<String, ClassInfo2> loader;
    /**
     * Receives only classes resolved by the fallback loader, each ancestor before its descendants.
     */
    private final BiConsumer<String, ClassInfo2> listener;
    private final Function<String, ClassInfo2> fallbackLoader;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Names treated as already handled; a callee in this set is never waited for. Insertion order
     * is kept.
     */
    private final Set<String> dirty = new LinkedHashSet<>();

    static {
        Loggers.getLogger(IncrementalUpdater.class);
    }

    public IncrementalUpdater(
            PrecomputedIndex index,
            Function<String, ClassInfo2> loader,
            BiConsumer<String, ClassInfo2> listener,
            Function<String, ClassInfo2> fallbackLoader
    ) {
        this.graph = index;
        this.loader = loader;
        this.listener = listener;
        this.fallbackLoader = fallbackLoader;
        seedDirty();
    }

    private void seedDirty() {
        dirty.addAll(graph.getEntries().keySet());
    }

    @Override
    public int clear() {
        // The count is taken before reseeding. For example, 3 index entries plus 2 refreshed
        // classes outside the index return 5 and leave 3.
        int cleared = dirty.size();
        dirty.clear();
        seedDirty();
        return cleared;
    }

    public final void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The loop runs until pending is empty. It dereferences the fallback result without a null
     * check, so the fallback loader must resolve any name the primary loader misses.
     */
    public final void refresh(String className) {
        // Checked once on entry, not on each pass of the loop.
        Interrupts.check();

        // The two phase timers start suspended so they only accumulate time during their resumed
        // spans, across all passes.
        StopWatch watch = StopWatch.createStarted();
        StopWatch traversal = StopWatch.createStarted();
        traversal.suspend();
        StopWatch notification = StopWatch.createStarted();
        notification.suspend();

        // Maps each deferred class to the unhandled classes it still waits on; entries are pruned
        // as classes finish.
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        List<String> pending = new LinkedList<>();
        pending.add(className);
        while (!pending.isEmpty()) {
            String source = pending.iterator().next();

            ClassInfo2 classInfo = loader.apply(source);
            if (classInfo == null) {
                classInfo = fallbackLoader.apply(source);

                Deque<String> newParents = new LinkedList<>();
                newParents.addFirst(source);
                Map<String, ClassInfo2> pool = new LinkedHashMap<>();
                pool.put(source, classInfo);

                // Ancestors are walked breadth-first, and addFirst reverses discovery order.
                // Example: S extends A (loader-known), and A extends B (fallback-only). newParents
                // ends as [B, A, S], A is filtered out, and the BiConsumer gets B then S.
                Deque<String> parents = new ArrayDeque<>(classInfo.parents);
                while (!parents.isEmpty()) {
                    String parent = parents.pop();
                    newParents.addFirst(parent);
                    // The pool avoids a second fallback load when two paths reach the same
                    // ancestor; primary loader results are not cached.
                    ClassInfo2 superClassInfo = pool.get(parent);
                    if (superClassInfo == null) {
                        superClassInfo = loader.apply(parent);
                    }
                    if (superClassInfo == null) {
                        superClassInfo = fallbackLoader.apply(parent);
                        pool.put(parent, superClassInfo);
                    }
                    parents.addAll(superClassInfo.parents);
                }

                newParents
                        .stream()
                        .distinct()
                        .filter(pool::containsKey)
                        .forEach(parent -> listener.accept(parent, pool.get(parent)));
            }

            traversal.resume();

            Set<String> classOwnInvocations =
                    classInfo
                            .methods
                            .values()
                            .stream()
                            .flatMap(methodInfo -> methodInfo.calledMethods.stream().map(callee -> callee.className))
                            .collect(StreamCollectors.toSet());
            // Self-calls and handled classes are dropped, so what remains is exactly what this
            // class must wait for.
            classOwnInvocations.remove(source);
            classOwnInvocations.removeAll(dirty);

            // Set when the class has to wait for the classes it calls
            boolean deferred;
            if (classOwnInvocations.isEmpty()) {
                pending.remove(0);
                deferred = false;
            } else {
                dependencies.put(source, classOwnInvocations);

                // Callees get empty entries so the sort sees them as nodes even before they are
                // visited.
                for (String next : classOwnInvocations) {
                    if (!dependencies.containsKey(next)) {
                        dependencies.put(next, Collections.emptySet());
                    }
                }
                // Pending is replaced with the sorted order of every class in dependencies, so the
                // next pass starts from whatever the sort puts first.
                pending.clear();
                TopologicalOrder<String> locator = new TopologicalOrder<>(dependencies);
                pending.addAll(locator.sort());
                // First in the order only when the classes it calls call it back, so it cannot wait for them
                deferred = !source.equals(pending.get(0));
                if (!deferred) {
                    pending.remove(0);
                }
            }
            traversal.suspend();

            if (!deferred) {
                traversal.resume();
                // Marking it handled and removing it from every predecessor set lets classes
                // waiting on it find no remaining callees on their next pass.
                dirty.add(source);
                dependencies.remove(source);
                for (Set<String> predecessors : dependencies.values()) {
                    predecessors.remove(source);
                }
                traversal.suspend();

                notification.resume();

                // For each method, keeps only callees whose class the primary loader resolves and
                // which have a method with that signature; the loader is applied up to three times
                // per callee.
                Map<MethodReference, Map<MethodReference, MethodInfo2>> calledMethods = new LinkedHashMap<>();
                for (Map.Entry<MethodSignature, MethodInfo2> entry : classInfo.methods.entrySet()) {
                    Map<MethodReference, MethodInfo2> called =
                            entry.getValue()
                                    .calledMethods
                                    .stream()
                                    .filter(callee -> loader.apply(callee.className) != null)
                                    .filter(callee -> loader.apply(callee.className).methods.get(callee.signature()) != null)
                                    .collect(
                                            StreamCollectors.toMap(
                                                    callee -> callee,
                                                    callee -> loader.apply(callee.className).methods.get(callee.signature())
                                            )
                                    );
                    // Keys are this class's signatures qualified with the source name, matching
                    // the lookups at notification time.
                    calledMethods.put(entry.getKey().inClass(source), called);
                }

                Map<MethodReference, Set<MethodReference>> callGraph =
                        calledMethods
                                .entrySet()
                                .stream()
                                .collect(StreamCollectors.toMap(Map.Entry::getKey, entry -> entry.getValue().keySet()));

                TopologicalOrder<MethodReference> locator = new TopologicalOrder<>(callGraph);

                List<MethodReference> orderedMethods = locator.sort();

                // For each sorted method, every listener is called in registration order.
                for (MethodReference method : orderedMethods) {
                    for (Listener l : listeners) {
                        l.onChanged(
                                method,
                                classInfo.methods.get(method.signature()),
                                calledMethods.get(method)
                        );
                    }
                }
                notification.suspend();
            }
        }

        watch.stop();
        traversal.stop();
        notification.stop();
    }

    /**
     * Gets a method, its info, and its resolvable callees mapped to their infos.
     */
    public interface Listener {
        void onChanged(MethodReference method, MethodInfo2 info, Map<MethodReference, MethodInfo2> calledMethods);
    }
}
