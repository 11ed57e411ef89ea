/*
 * Immutable expression node for the length of another expression's array. Equality and hash code
 * are structural over the single child, so separately built nodes over equal arrays compare equal.
 * accept hands visitors the child itself, not this node.
 */
package com.zalviren.cover.expr;

import java.util.Objects;

/**
 * Represents the length of an array.
 */
public final class ArrayLengthProvenance implements Expression {
  /**
   * The array.
   */
  private final Expression array;

  /**
   * Length of an array.
   * @param array The array.
   */
  public ArrayLengthProvenance(final Expression array) {
    this.array = Objects.requireNonNull(array);
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ArrayLengthProvenance)) {
      return false;
    }
    final ArrayLengthProvenance that = (ArrayLengthProvenance) o;
    return this.array.equals(that.array);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(array);
  }

  @Override
  public final String toString() {
    return String.format("(%s).length", array);
  }

  @Override
  public final <T> T accept(final ExpressionVisitor<T> visitor, final int depth) {
    // Depth passes through unchanged, so the visitor decides whether to descend.
    return visitor.visitArrayLength(array, depth);
  }
}
