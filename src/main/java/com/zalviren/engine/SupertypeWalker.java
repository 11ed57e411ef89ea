/*
 * Collects a class and every supertype reachable through the lookup function into an
 * insertion-ordered map, with each name entered once. pop takes names from the head while addAll
 * appends at the tail, so the walk is breadth-first: if A has parents [B, C] and B has parent D,
 * the order is A, B, C, D.
 */
package com.zalviren.engine;

import com.zalviren.cover.logging.Loggers;
import com.zalviren.advice.ClassInfo2;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;

public class SupertypeWalker {

    private static final Logger LOGGER = Loggers.getLogger(SupertypeWalker.class);

    private final Function<String, ClassInfo2> classRecordLookup;

    public SupertypeWalker(Function<String, ClassInfo2> classRecordLookup) {
        this.classRecordLookup = classRecordLookup;
    }

    public final Map<String, ClassInfo2> collectHierarchy(
            final String className,
            final ClassInfo2 recordInfo) {

        final Map<String, ClassInfo2> classRecords = new LinkedHashMap<>();
        // Putting the start class in first ends any parent cycle that leads back to it.
        classRecords.put(className, recordInfo);

        // recordInfo.parents must not be null.
        final Deque<String> parentsStack = new ArrayDeque<>(recordInfo.parents);
        while (!parentsStack.isEmpty()) {
            final String parentClassName = parentsStack.pop();
            if (classRecords.containsKey(parentClassName)) {
                // We have been visited by another path
                continue;
            }

            final ClassInfo2 parentClassRecord = this.classRecordLookup.apply(parentClassName);
            // A name that does not resolve is not recorded, so it is looked up again if another
            // path reaches it.
            if (parentClassRecord == null) {
                continue; // Ignore it
            }

            classRecords.put(parentClassName, parentClassRecord);

            parentsStack.addAll(parentClassRecord.parents);
        }

        return classRecords;
    }
}
