package com.zalviren.fuzz.generator;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.fuzztest.core.visit.Visitor;

public final class MethodGenerator implements Generator {

    private FieldReference method;

    public MethodGenerator(FieldReference method) {
        this.method = method;
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitMethod(method, context);
    }
}
