/*
 * Describes a fixed sequence of element generators, handed as a list to the visitor's visitTuple.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.fuzztest.core.visit.Visitor;

import java.util.List;

public final class TupleGenerator implements Generator {

    private final List<Generator> elements;

    public TupleGenerator(List<Generator> elements) {
        this.elements = elements;
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitTuple(elements, context);
    }

    @Override
    public final String toString() {
        // Prints in plain list form, such as "[A, B]".
        return elements.toString();
    }
}
