/*
 * Wraps an expression's source text and passes it to the visitor's visitLiteral when generated.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.fuzztest.core.visit.Visitor;

import java.util.Objects;

/**
 * Represents an expression given by its source text, i.e. "object.foo()" or "mystring.toUpperCase()".
 */
public final class LiteralGenerator implements Generator {

    /**
     * Kept exactly as given; it is not parsed here.
     */
    private final String text;

    public LiteralGenerator(String text) {
        this.text = text;
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitLiteral(text, context);
    }

    /**
     * Equality depends on the text alone, matching hashCode, so two literals with the same source
     * text act as one key in hash-based collections.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LiteralGenerator other = (LiteralGenerator) o;
        return text.equals(other.text);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(text);
    }
}
