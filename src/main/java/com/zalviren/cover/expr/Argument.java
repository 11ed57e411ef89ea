/*
 * Wraps an argument position as a leaf expression. Equality and hashing depend only on the index,
 * toString prints arg# followed by the index, and accept passes the index to the visitor's
 * argument callback.
 */
package com.zalviren.cover.expr;

import java.util.Objects;

/**
 * References one of the test or method's arguments.
 */
public final class Argument implements Expression {
  private int index;

  /**
   * Reference an argument.
   * @param index Index of the argument.
   */
  public Argument(int index) {
    this.index = index;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Argument)) {
      return false;
    }
    final Argument that = (Argument) o;
    if (this.index == that.index) {
      return true;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(index);
  }

  @Override
  public final String toString() {
    return new StringBuilder()
      .append("arg#")
      .append(index)
      .toString();
  }

  @Override
  public final <T> T accept(ExpressionVisitor<T> visitor, int depth) {
    // The visitor receives only the index and the depth, so the index is all it can tell one
    // argument from another by.
    return visitor.visitArgument(index, depth);
  }
}
