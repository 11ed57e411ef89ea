/*
 * Marks an inner expression with a numeric op that stands for the type the result is coerced to.
 * Visitors see it as a cast of the inner expression.
 */
package com.zalviren.cover.expr;

import com.zalviren.interpreter.ops.UnaryNumericOp;

import java.util.Objects;

/**
 * Coerces the resulting type of an expression.
 */
public final class TypedExpression implements Expression {
  private Expression inner;
  private UnaryNumericOp type;

  /**
   * Coerce an expression.
   * @param inner Inner expression.
   * @param type Op, representing the type.
   */
  public TypedExpression(Expression inner, UnaryNumericOp type) {
    this.inner = Objects.requireNonNull(inner);
    // Both parts are required, and null for either throws right away.
    this.type = Objects.requireNonNull(type);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TypedExpression)) {
      return false;
    }
    final TypedExpression that = (TypedExpression) o;
    // The op is compared by reference, while the inner expression uses its own equals.
    if (this.inner.equals(that.inner) && this.type == that.type) {
      return true;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(inner, type);
  }

  @Override
  public final String toString() {
    // Prints the op first and then the inner expression in parentheses, as in "OP (inner)".
    return String.format("%s (%s)", type, inner);
  }

  @Override
  public final <T> T accept(ExpressionVisitor<T> visitor, int depth) {
    // Dispatches as a cast, passing the inner expression and op separately.
    return visitor.visitCast(inner, type, depth);
  }
}
