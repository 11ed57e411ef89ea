/*
 * Node for storing a value at an index of a target array expression; the constructor rejects null
 * for any of the three parts, and equality, hashing, printing and accept all work from exactly
 * these three.
 */
package com.zalviren.expression.visitor;

import com.zalviren.cover.expr.Expression;

import java.util.Objects;

public final class ArrayAssignment implements Visitable {

    private Expression target;
    private Expression index;
    private Expression value;

    public ArrayAssignment(Expression target, Expression index, Expression value) {
        this.target = Objects.requireNonNull(target);
        this.index = Objects.requireNonNull(index);
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof ArrayAssignment)) {
            return false;
        }

        ArrayAssignment other = (ArrayAssignment)o;
        // Two nodes are equal when target, index and value are each equal by their own equals;
        // hashCode combines the same three fields, so equal nodes hash alike.
        if (this.target.equals(other.target) && this.index.equals(other.index) &&
                this.value.equals(other.value)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.target, this.index, this.value);
    }

    @Override
    public final String toString() {
        // With target a, index i and value v this prints (a)[i] <- v.
        return String.format("(%s)[%s] <- %s", this.target, this.index, this.value);
    }

    @Override
    public final <T> T accept(Visitor<T> visitor) {
        return visitor.visitArrayAssignment(target, index, value);
    }
}
