package com.zalviren.cover.expr;

import com.zalviren.interpreter.ops.ArithmeticOp;

import java.util.Objects;

/**
 * Represents the result of an arithmetic operation on two values.
 */
public final class BinaryOpValue implements Expression {
  /**
   * Left operand.
   */
  public final Expression left;

  /**
   * Right operand.
   */
  public final Expression right;

  /**
   * Operator.
   */
  public final ArithmeticOp operator;

  /**
   * Arithmetic operation.
   * @param left Left operand.
   * @param right Right operand.
   * @param operator Operator.
   */
  public BinaryOpValue(final Expression left, final Expression right, final ArithmeticOp operator) {
    // All three parts are non-null from here on, and the public fields are final.
    this.left = Objects.requireNonNull(left);
    this.right = Objects.requireNonNull(right);
    this.operator = Objects.requireNonNull(operator);
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BinaryOpValue)) {
      return false;
    }
    final BinaryOpValue that = (BinaryOpValue) o;
    // The operands are compared by position, so "(a) op (b)" and "(b) op (a)" are unequal even for
    // a commutative operator.
    return this.left.equals(that.left) && this.right.equals(that.right)
        && this.operator == that.operator;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(left, right, operator);
  }

  @Override
  public final String toString() {
    // For operands "x" and "y" this prints "(x)", the operator's own text, then "(y)".
    return String.format("(%s) %s (%s)", left, operator, right);
  }

  @Override
  public final <T> T accept(final ExpressionVisitor<T> visitor, final int depth) {
    // The visitor gets the parts, not this node.
    return visitor.visitArithmetic(left, right, operator, depth);
  }
}
