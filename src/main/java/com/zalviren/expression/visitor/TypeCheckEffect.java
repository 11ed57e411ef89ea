/*
 * Immutable record of a type check, made of the checked value and the internal type name, which a
 * Visitor consumes through accept. Equality and hash code cover both fields, so it can serve as a
 * set element or map key. The same value checked against two types gives two distinct effects.
 */
package com.zalviren.expression.visitor;

import com.zalviren.cover.expr.Expression;

import java.util.Objects;

/**
 * Effect of a type check (CHECKCAST or INSTANCEOF) of a value against a type.
 */
public final class TypeCheckEffect implements Visitable {

    /** The checked value. */
    public final Expression expression;
    /** The internal name of the type checked against. */
    public final String typeName;

    public TypeCheckEffect(final Expression expression, final String typeName) {
        this.expression = Objects.requireNonNull(expression);
        this.typeName = Objects.requireNonNull(typeName);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TypeCheckEffect)) {
            return false;
        }
        final TypeCheckEffect other = (TypeCheckEffect) o;
        // Type names compare as exact strings, with no resolution of the class hierarchy.
        return this.expression.equals(other.expression) && this.typeName.equals(other.typeName);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.expression, this.typeName);
    }

    @Override
    public final String toString() {
        return String.format("(%s) is %s", this.expression, this.typeName);
    }

    @Override
    public final <T> T accept(final Visitor<T> visitor) {
        // Passes the two parts separately, so visitors never see this wrapper.
        return visitor.visitTypeCheck(expression, typeName);
    }
}
