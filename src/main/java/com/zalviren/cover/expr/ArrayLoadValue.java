package com.zalviren.cover.expr;

import java.util.Objects;

/**
 * Represents the result of reading an array element.
 */
public final class ArrayLoadValue implements Expression {
  /**
   * The array.
   */
  private final Expression array;

  /**
   * The element index.
   */
  private final Expression index;

  /**
   * Read an array element.
   * @param array The array.
   * @param index The element index.
   */
  public ArrayLoadValue(final Expression array, final Expression index) {
    // Both parts are non-null, so equals and hashCode call them directly.
    this.array = Objects.requireNonNull(array);
    this.index = Objects.requireNonNull(index);
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ArrayLoadValue)) {
      return false;
    }
    final ArrayLoadValue that = (ArrayLoadValue) o;
    // Order matters: array a with index i never equals array i with index a.
    return this.array.equals(that.array) && this.index.equals(that.index);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(array, index);
  }

  @Override
  public final String toString() {
    // For array "a" and index "i" this prints "(a)[i]".
    return String.format("(%s)[%s]", array, index);
  }

  @Override
  public final <T> T accept(final ExpressionVisitor<T> visitor, final int depth) {
    return visitor.visitArrayLoad(array, index, depth);
  }
}
