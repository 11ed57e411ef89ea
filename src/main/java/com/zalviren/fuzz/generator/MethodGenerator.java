/*
 * Wraps a field reference and generates by passing it with the context to the visitor's
 * visitField, returning that result as is.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.fuzztest.core.visit.Visitor;

public final class MethodGenerator implements Generator {

    private FieldReference field;

    public MethodGenerator(FieldReference field) {
        this.field = field;
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitField(field, context);
    }
}
