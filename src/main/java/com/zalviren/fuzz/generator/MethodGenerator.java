package com.zalviren.fuzz.generator;

import com.zalviren.cover.commons.reflect.ReflectedMethod;
import com.zalviren.fuzztest.core.visit.Visitor;

public final class MethodGenerator implements Generator {

    private ReflectedMethod method;

    public MethodGenerator(ReflectedMethod method) {
        this.method = method;
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitMethod(method, context);
    }
}
