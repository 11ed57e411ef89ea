/*
 * Describes a value of a named type; generate hands the type name to the visitor, which must be a
 * GeneratorVisitor or the cast fails with ClassCastException.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.fuzztest.core.visit.Visitor;

public final class AnyOfTypeGenerator implements Generator {

    private final String typeName;

    public AnyOfTypeGenerator(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitAnyOfType(typeName, context);
    }

    @Override
    public final String toString() {
        return "(any " + typeName + ")";
    }
}
