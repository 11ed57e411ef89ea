/*
 * Checks that InvocationCollector gathers the methods called by one method or by a whole class,
 * together with a flag for whether invokedynamic is used.
 */
package com.zalviren.fuzz.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.testing.Classes;

import java.util.Set;

import org.junit.jupiter.api.Test;

class InvocationCollectorTest {
    static class Caller {
        void print() {
            System.out.println("x");
        }

        Runnable later() {
            return () -> { };
        }
    }

    @Test
    void collectsCalledMethodsAndInvokeDynamic() {
        final MethodReference println = MethodReference.of("java.io.PrintStream", "println", "(Ljava/lang/String;)V");
        // print only reads System.out as a field, so println is its one call and there is no
        // invokedynamic.
        final Pair<Set<MethodReference>, Boolean> print =
            InvocationCollector.analyzeMethod(Classes.method(Caller.class, "print"), Classes.node(Caller.class));
        assertEquals(Set.of(println), print.first);
        assertEquals(false, print.second);

        // The whole class adds the implicit constructor's call to Object.<init>, and the lambda in
        // later compiles to invokedynamic, which sets the flag.
        final Pair<Set<MethodReference>, Boolean> all = InvocationCollector.analyzeClass(Classes.node(Caller.class));
        assertTrue(all.first.contains(println) && all.first.contains(MethodReference.of("java.lang.Object", "<init>", "()V")));
        assertEquals(true, all.second);
    }
}
