/*
 * Describes a named value with an integer size, both of which are passed to the visitor's
 * visitSized.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.fuzztest.core.visit.Visitor;

import java.util.Objects;

public final class SizedGenerator implements Generator {

    private final String name;
    private final int size;

    @Override
    public final String toString() {
        // A name of list and a size of 3 print as "list{3}".
        return String.format("%s{%d}", name, size);
    }

    public SizedGenerator(String name, int size) {
        this.name = name;
        this.size = size;
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitSized(name, size, context);
    }

    /**
     * Two instances are equal when both name and size match, the same fields that hashCode
     * combines.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SizedGenerator other = (SizedGenerator) o;
        return size == other.size && name.equals(other.name);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(name, size);
    }
}
