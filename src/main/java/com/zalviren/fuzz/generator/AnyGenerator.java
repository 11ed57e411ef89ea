/*
 * Generates an arbitrary value; the two factories fix whether null is allowed, and generation
 * forwards that flag with the context to the visitor's visitAny.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.fuzztest.core.visit.Visitor;

public final class AnyGenerator implements Generator {

    private final boolean nullable;

    private AnyGenerator(boolean nullable) {
        this.nullable = nullable;
    }

    public static AnyGenerator anyNonNull() {
        return new AnyGenerator(false);
    }

    public static AnyGenerator any() {
        return new AnyGenerator(true);
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        // The cast requires the visitor to be a GeneratorVisitor; any other visitor throws
        // ClassCastException.
        return ((GeneratorVisitor) visitor).visitAny(nullable, context);
    }

    @Override
    public final String toString() {
        return nullable ? "(any)" : "(any non-null)";
    }
}
