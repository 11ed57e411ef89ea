/*
 * Node pairing two operand expressions with a Negatable operator; the constructor rejects null for
 * any of the three, and accept hands them to visitBinaryOperation in the order left, right,
 * operator.
 */
package com.zalviren.expression.visitor;

import com.zalviren.cover.expr.Expression;
import com.zalviren.interpreter.ops.Negatable;

import java.util.Objects;

public final class BinaryOperation implements Visitable {

    private Expression left;
    private Expression right;
    private Negatable operator;

    public BinaryOperation(Expression left, Expression right, Negatable operator) {
        this.left = Objects.requireNonNull(left);
        this.right = Objects.requireNonNull(right);
        this.operator = Objects.requireNonNull(operator);
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof BinaryOperation)) {
            return false;
        }

        BinaryOperation other = (BinaryOperation)o;
        // Operands are compared with equals but the operator is compared by reference, so two
        // nodes are equal only when they hold the same operator instance.
        if (this.left.equals(other.left) && this.right.equals(other.right) &&
                this.operator == other.operator) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.left, this.right, this.operator);
    }

    @Override
    public final String toString() {
        // Each operand is wrapped in parentheses around the operator's string form, so left x and
        // right y print as (x) followed by the operator and then (y).
        return String.format("(%s) %s (%s)", this.left, this.operator, this.right);
    }

    @Override
    public final <T> T accept(Visitor<T> visitor) {
        return visitor.visitBinaryOperation(left, right, operator);
    }
}
