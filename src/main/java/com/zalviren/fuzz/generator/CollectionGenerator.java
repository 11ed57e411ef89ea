/*
 * Describes a collection built from a list of element generators, which generate passes unchanged
 * to the visitor's visitCollection.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.fuzztest.core.visit.Visitor;

import java.util.List;
import java.util.stream.Collectors;

public final class CollectionGenerator implements Generator {

    private final List<Generator> elements;

    public CollectionGenerator(List<Generator> elements) {
        this.elements = elements;
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitCollection(elements, context);
    }

    @Override
    public final String toString() {
        // With elements printing as A and B this gives "(collection of A, B)", and an empty list
        // gives "(collection of )".
        return elements.stream().map(Object::toString)
                .collect(Collectors.joining(", ", "(collection of ", ")"));
    }
}
