package com.zalviren.fuzz.generator;

import com.zalviren.fuzztest.core.visit.Visitor;

import java.util.Objects;

/**
 * Represents an expression that is defined by a specific input value.
 *
 * I.e. it is completely deterministic such as "0" or "x" or "new int[] {1,2,3}"
 */
public class ValueGenerator implements Generator {

    private final Object value;

    public ValueGenerator(Object value) {
        this.value = value;
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitValue(value, context);
    }

    public final Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Objects.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ValueGenerator other = (ValueGenerator) o;
        return Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }
}
