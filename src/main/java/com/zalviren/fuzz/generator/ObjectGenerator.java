/*
 * Describes an object of a named type whose fields each have their own generator, all handed to
 * the visitor's visitObject.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.fuzztest.core.visit.Visitor;

import java.util.Map;
import java.util.stream.Collectors;

public final class ObjectGenerator implements Generator {

    private final String typeName;
    private final Map<String, Generator> fields;

    public ObjectGenerator(String typeName, Map<String, Generator> fields) {
        this.typeName = typeName;
        this.fields = fields;
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitObject(typeName, fields, context);
    }

    @Override
    public final String toString() {
        // The type name is not printed; fields a and b mapped to X and Y print as "{a : X; b : Y}"
        // in the map's iteration order.
        return fields.entrySet().stream()
                .map(entry -> entry.getKey() + " : " + entry.getValue())
                .collect(Collectors.joining("; ", "{", "}"));
    }
}
