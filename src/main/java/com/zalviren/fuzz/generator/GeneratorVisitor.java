/*
 * Double-dispatch target for generators: each generator calls its matching method with its own
 * data and the context, and the returned result becomes the generated value.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.expr.Expression;

import java.util.List;
import java.util.Map;

/**
 * T is the result type and A the context passed through unchanged.
 */
public interface GeneratorVisitor<T, A> {

    T visitValue(Object value, A a);

    /**
     * A true flag permits null as the generated value.
     */
    T visitAny(boolean nullable, A a);

    T visitCollection(List<Generator> elements, A a);

    T visitTuple(List<Generator> elements, A a);

    T visitRecord(List<Pair<Expression, Generator>> fields, A a);

    T visitAnyOfType(String typeName, A a);

    T visitObject(String typeName, Map<String, Generator> fields, A a);

    T visitSized(String name, int size, A a);

    T visitField(FieldReference field, A a);

    T visitOneOf(List<Generator> choices, A a);

    T visitLiteral(String expression, A a);
}
