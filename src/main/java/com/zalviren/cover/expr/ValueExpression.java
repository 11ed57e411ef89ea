/*
 * Holds a constant that may be null and prints it as a literal. Equality follows the value's own
 * equals, so an Integer 1 and a Long 1 are different expressions.
 */
package com.zalviren.cover.expr;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Literal values, rendered verbatim.
 */
public class ValueExpression implements Expression {
  /**
   * Null is a legal constant. It is distinct from an absent expression.
   */
  @Nullable
  public final Object value;

  /**
   * Literal value.
   * @param value Constant value, or <code>null</code>.
   */
  public ValueExpression(@Nullable Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ValueExpression)) {
      return false;
    }
    final ValueExpression that = (ValueExpression) o;
    // Objects.equals makes two null values equal without throwing.
    return Objects.equals(this.value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(value);
  }

  @Override
  public String toString() {
    // The three cases print as follows: null gives "(null)", the string hi gives "\"hi\"" with
    // quotes added, and 5 gives "5".
    if (value == null) {
      return "(null)";
    }
    if (value instanceof String) {
      return new StringBuilder()
        .append("\"")
        .append(value)
        .append("\"")
        .toString();
    }
    return value.toString();
  }

  @Override
  public final <T> T accept(ExpressionVisitor<T> visitor, int depth) {
    // The raw value, possibly null, goes to the visitor.
    return visitor.visitValue(value, depth);
  }
}
