/*
 * Describes a choice among several generators; the list goes unchanged to the visitor's
 * visitOneOf.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.fuzztest.core.visit.Visitor;

import java.util.List;

public final class OneOfGenerator implements Generator {

    private final List<Generator> choices;

    public OneOfGenerator(List<Generator> choices) {
        this.choices = choices;
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitOneOf(choices, context);
    }

    @Override
    public final String toString() {
        // Prints in list form, for example "[(any T), x{2}]".
        return choices.toString();
    }
}
