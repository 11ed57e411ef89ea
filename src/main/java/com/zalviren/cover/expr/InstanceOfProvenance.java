package com.zalviren.cover.expr;

import java.util.Objects;

/**
 * Represents the result of an <code>instanceof</code> test of a value.
 */
public final class InstanceOfProvenance implements Expression {
  /**
   * The tested value.
   */
  private final Expression expression;

  /**
   * The internal name of the type tested against.
   */
  private final String typeName;

  /**
   * Type test.
   * @param expression The tested value.
   * @param typeName The internal name of the type tested against.
   */
  public InstanceOfProvenance(final Expression expression, final String typeName) {
    // Both parts are non-null, so equals and hashCode need no null checks.
    this.expression = Objects.requireNonNull(expression);
    // This is an internal name such as "java/lang/String", and it is compared as plain text, so
    // the dotted form never matches it.
    this.typeName = Objects.requireNonNull(typeName);
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof InstanceOfProvenance)) {
      return false;
    }
    final InstanceOfProvenance that = (InstanceOfProvenance) o;
    return this.expression.equals(that.expression) && this.typeName.equals(that.typeName);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(expression, typeName);
  }

  @Override
  public final String toString() {
    // For example, "(x) instanceof java/lang/String".
    return String.format("(%s) instanceof %s", expression, typeName);
  }

  @Override
  public final <T> T accept(final ExpressionVisitor<T> visitor, final int depth) {
    // The visitor gets the value and type name, not this node.
    return visitor.visitInstanceOf(expression, typeName, depth);
  }
}
